/* Stand-in for the forms host: its wrapper of a JDBC connection. */
package com.acquire.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Each call delegates directly to the wrapped JDBC Connection.
 */
public class JDCConnection
{
    private final Connection m_connection;

    public JDCConnection(Connection p_connection)
    {
        m_connection = p_connection;
    }

    public AcquirePreparedStatement prepareStatement(String p_sql) throws SQLException
    {
        return new AcquirePreparedStatement(m_connection.prepareStatement(p_sql));
    }

    public void commit() throws SQLException
    {
        m_connection.commit();
    }

    public void close() throws SQLException
    {
        m_connection.close();
    }
}
