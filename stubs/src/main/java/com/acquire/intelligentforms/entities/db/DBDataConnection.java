/* Stand-in for the forms host: a session's link to a database data source. */
package com.acquire.intelligentforms.entities.db;

import com.acquire.intelligentforms.FormSession;

public class DBDataConnection
{
    private DBDataSource m_dataSource;

    public void initialise(FormSession p_formSession, DBDataSource p_dataSource)
    {
        m_dataSource = p_dataSource;
    }
}
