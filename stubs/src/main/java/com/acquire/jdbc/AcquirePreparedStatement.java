/* Stand-in for the forms host: its wrapper of a JDBC prepared statement. */
package com.acquire.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * In this stub, each method passes straight through to the wrapped JDBC PreparedStatement and adds
 * nothing around the call.
 */
public class AcquirePreparedStatement
{
    private final PreparedStatement m_statement;

    public AcquirePreparedStatement(PreparedStatement p_statement)
    {
        m_statement = p_statement;
    }

    public void setInt(int p_index, int p_value) throws SQLException
    {
        m_statement.setInt(p_index, p_value);
    }

    public void setLong(int p_index, long p_value) throws SQLException
    {
        m_statement.setLong(p_index, p_value);
    }

    public void setDouble(int p_index, double p_value) throws SQLException
    {
        m_statement.setDouble(p_index, p_value);
    }

    public void setString(int p_index, String p_value) throws SQLException
    {
        m_statement.setString(p_index, p_value);
    }

    public void setTimestamp(int p_index, Timestamp p_value) throws SQLException
    {
        m_statement.setTimestamp(p_index, p_value);
    }

    public int executeUpdate() throws SQLException
    {
        return m_statement.executeUpdate();
    }

    public ResultSet executeQuery() throws SQLException
    {
        return m_statement.executeQuery();
    }

    public void close() throws SQLException
    {
        m_statement.close();
    }
}
