/* Stand-in for the forms host: a form's database data source, opening JDBC connections. */
package com.acquire.intelligentforms.entities.db;

import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.entities.DataSource;
import com.acquire.jdbc.JDCConnection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DBDataSource extends DataSource
{
    private final String m_url;
    private final String m_user;
    private final String m_password;

    public DBDataSource(String p_name, String p_url, String p_user, String p_password)
    {
        super(p_name);
        m_url = p_url;
        m_user = p_user;
        m_password = p_password;
    }

    /** A new connection with auto-commit off. */
    public JDCConnection getConnection(FormSession p_formSession) throws SQLException
    {
        Connection connection = DriverManager.getConnection(m_url, m_user, m_password);
        connection.setAutoCommit(false);
        return new JDCConnection(connection);
    }
}
