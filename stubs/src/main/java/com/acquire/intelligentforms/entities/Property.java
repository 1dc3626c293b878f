/* Stand-in for the forms host: a data item, bound to its instance path. */
package com.acquire.intelligentforms.entities;

import com.acquire.intelligentforms.data.SessionDictionary;

public class Property
{
    private final String m_key;
    private final String m_dataTypeName;

    public Property(String p_key, String p_dataTypeName)
    {
        m_key = p_key;
        m_dataTypeName = p_dataTypeName;
    }

    public String getName()
    {
        return m_key.substring(m_key.lastIndexOf('.') + 1);
    }

    public String getDataTypeName()
    {
        return m_dataTypeName;
    }

    public String getPropertyKey(SessionDictionary p_dictionary)
    {
        return m_key;
    }
}
