/* Stand-in for the forms host: a running form session with its variables and session dictionary. */
package com.acquire.intelligentforms;

import com.acquire.intelligentforms.data.DataDictionary;
import com.acquire.intelligentforms.data.SessionDictionary;

import java.util.HashMap;
import java.util.Map;

public class FormSession
{
    private final FormContext m_context;
    private final FormSession m_mainSession;
    private final SessionDictionary m_sessionDictionary;
    private final Map<String, Object> m_variables = new HashMap<String, Object>();
    private int m_debugLevel;

    public FormSession(FormContext p_context)
    {
        this(p_context, null);
    }

    /** A child session of the given main session; null makes a main session. */
    public FormSession(FormContext p_context, FormSession p_mainSession)
    {
        m_context = p_context;
        m_mainSession = p_mainSession == null ? this : p_mainSession;
        m_sessionDictionary = new SessionDictionary(p_context.getDataDictionary());
    }

    public FormContext getFormContext()
    {
        return m_context;
    }

    public FormSession getMainSession()
    {
        return m_mainSession;
    }

    public SessionDictionary getSessionDictionary()
    {
        return m_sessionDictionary;
    }

    public DataDictionary getDataDictionary()
    {
        return m_context.getDataDictionary();
    }

    public Object getVariable(String p_name)
    {
        return m_variables.get(p_name);
    }

    public void setVariable(String p_name, Object p_value)
    {
        m_variables.put(p_name, p_value);
    }

    public Object getSystemVariable(String p_name)
    {
        return m_context.m_systemVariables.get(p_name);
    }

    public void setSystemVariable(String p_name, Object p_value)
    {
        m_context.m_systemVariables.put(p_name, p_value);
    }

    public int getDebugLevel()
    {
        return m_debugLevel;
    }

    public void setDebugLevel(int p_level)
    {
        m_debugLevel = p_level;
    }

    public void outputDebugMessage(Object p_message, int p_level)
    {
        if (p_level <= m_debugLevel)
        {
            System.out.println("DEBUG " + p_level + ": " + p_message);
        }
    }
}
