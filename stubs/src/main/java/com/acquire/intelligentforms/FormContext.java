/* Stand-in for the forms host: a form's context, holding its data dictionary, entities and system variables. */
package com.acquire.intelligentforms;

import com.acquire.intelligentforms.data.DataDictionary;
import com.acquire.util.DebugLog;

import java.util.HashMap;
import java.util.Map;

public class FormContext extends ContextObject
{
    private final DataDictionary m_dataDictionary = new DataDictionary();
    private final Map<String, Object> m_entities = new HashMap<String, Object>();
    final Map<String, Object> m_systemVariables = new HashMap<String, Object>();

    public DataDictionary getDataDictionary()
    {
        return m_dataDictionary;
    }

    public void addEntity(String p_name, Object p_entity)
    {
        m_entities.put(p_name, p_entity);
    }

    public Object getEntity(String p_name, Class<?> p_type)
    {
        Object entity = m_entities.get(p_name);
        return p_type.isInstance(entity) ? entity : null;
    }

    public Object getSysErrLog(boolean p_create)
    {
        return new DebugLog();
    }
}
