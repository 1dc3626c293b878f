/* Stand-in for the forms host: a data group, bound to one of its instances. */
package com.acquire.intelligentforms.entities;

import com.acquire.intelligentforms.data.DataDictionary;
import com.acquire.intelligentforms.data.SessionDictionary;

import java.util.ArrayList;
import java.util.List;

public class PropertyGroup
{
    private final DataDictionary m_dataDictionary;
    private final String m_key;

    public PropertyGroup(DataDictionary p_dataDictionary, String p_key)
    {
        m_dataDictionary = p_dataDictionary;
        m_key = p_key;
    }

    public String getName()
    {
        String last = m_key.substring(m_key.lastIndexOf('.') + 1);
        return last.substring(0, last.indexOf('['));
    }

    public String getPropertyGroupKey(SessionDictionary p_dictionary)
    {
        return m_key;
    }

    public ArrayList<Object> getChildrenList()
    {
        return m_dataDictionary.getChildren(m_key);
    }

    public List<Object> getChildren()
    {
        return getChildrenList();
    }
}
