/* Stand-in for the forms host: a session's values of the data items, keyed by instance path. */
package com.acquire.intelligentforms.data;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.naming.NameNotFoundException;

public class SessionDictionary
{
    private final DataDictionary m_dataDictionary;
    private final Map<String, Object> m_values = new TreeMap<String, Object>();

    public SessionDictionary(DataDictionary p_dataDictionary)
    {
        m_dataDictionary = p_dataDictionary;
    }

    public DataDictionary getDataDictionary()
    {
        return m_dataDictionary;
    }

    public String processName(String p_name)
    {
        return DataDictionary.instancePath(p_name, false);
    }

    public Object getPropertyValue(String p_name)
    {
        return p_name == null ? null : m_values.get(processName(p_name));
    }

    public void setPropertyValue(String p_name, Object p_value) throws NameNotFoundException
    {
        if (p_name == null || m_dataDictionary.getProperty(p_name, false) == null)
        {
            throw new NameNotFoundException("Unable to find data item: " + p_name);
        }
        if (p_value == null)
        {
            m_values.remove(processName(p_name));
        }
        else
        {
            m_values.put(processName(p_name), p_value);
        }
    }

    /** Deletes the values of one instance, or of every instance when the name ends without an index. */
    public void deletePropertyGroup(String p_name) throws NameNotFoundException
    {
        String key = m_dataDictionary.getPropertyGroup(p_name).getPropertyGroupKey(this);
        String prefix = p_name.endsWith("]") ? key + "." : key.substring(0, key.lastIndexOf('[') + 1);
        for (Iterator<String> keys = m_values.keySet().iterator(); keys.hasNext();)
        {
            if (keys.next().startsWith(prefix))
            {
                keys.remove();
            }
        }
    }

    public Map<String, Object> getValues()
    {
        return Collections.unmodifiableMap(m_values);
    }
}
