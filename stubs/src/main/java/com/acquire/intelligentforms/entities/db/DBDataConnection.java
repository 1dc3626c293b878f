/* Stand-in for the forms host: a session's link to a database data source. */
package com.acquire.intelligentforms.entities.db;

import com.acquire.intelligentforms.FormSession;

public class DBDataConnection
{
    public void initialise(FormSession p_formSession, DBDataSource p_dataSource)
    {
    }
}
