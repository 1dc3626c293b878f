/* Stand-in for the forms host: a named data source of a form. */
package com.acquire.intelligentforms.entities;

public class DataSource
{
    private final String m_name;

    public DataSource(String p_name)
    {
        m_name = p_name;
    }

    public String getName()
    {
        return m_name;
    }
}
