/*
 * Stand-in for the forms host: the base of every rule. The static registration calls are kept per
 * class identifier, a later call for the same class appending to the earlier ones.
 */
package com.acquire.intelligentforms.rules;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.IGenericDialogSpec;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * In this stub, the static setters append each array element to one shared, synchronized registry,
 * keyed by class identifier and kind, so repeated calls for the same class add to the earlier
 * values. getRegistered reads that registry back, and gives an empty list when nothing was kept.
 * getAttribute returns a value set on the instance first. Otherwise it looks up the name's index
 * in "names" and returns the "defaults" entry at that index. The class identifier comes from
 * calling the subclass's static getClassIdentifier by reflection. checkForSubstitution replaces
 * each ${name} with its value from the session dictionary, using empty text for null. The
 * constructor ignores its context.
 */
public abstract class Rule implements IRule, IGenericDialogSpec
{
    private static final Map<String, Map<String, List<Object>>> s_registry = new HashMap<String, Map<String, List<Object>>>();

    private static final Pattern SUBSTITUTION = Pattern.compile("\\$\\{([^}]+)\\}");

    private final Map<String, Object> m_attributes = new HashMap<String, Object>();
    private final Map<String, Object> m_displayComponents = new HashMap<String, Object>();

    public Rule(ContextObject p_context)
    {
    }

    public static void setRequiredAttributesNames(String p_class, String[] p_values) { keep(p_class, "names", p_values); }
    public static void setRequiredAttributesLabel(String p_class, String[] p_values) { keep(p_class, "labels", p_values); }
    public static void setRequiredAttributesHelpText(String p_class, String[] p_values) { keep(p_class, "helpTexts", p_values); }
    public static void setRequiredAttributesComponentType(String p_class, String[] p_values) { keep(p_class, "componentTypes", p_values); }
    public static void setRequiredAttributesComponentValue(String p_class, Object[] p_values) { keep(p_class, "componentValues", p_values); }
    public static void setRequiredAttributesManadatory(String p_class, boolean[] p_values) { keep(p_class, "mandatory", p_values); }
    public static void setRequiredAttributesEntityDependence(String p_class, Class<?>[] p_values) { keep(p_class, "entityDependence", p_values); }
    public static void setRequiredAttributesListener(String p_class, boolean[] p_values) { keep(p_class, "listeners", p_values); }
    public static void setRequiredAttributesDefaultValues(String p_class, String[] p_values) { keep(p_class, "defaults", p_values); }
    public static void setRequiredAttributesTab(String p_class, String[] p_values) { keep(p_class, "tabs", p_values); }
    public static void setRequiredTabNames(String p_class, String[] p_values) { keep(p_class, "tabNames", p_values); }
    public static void setHelpFile(String p_class, String p_value) { keep(p_class, "helpFile", new String[] { p_value }); }
    public static void setClassDisplayName(String p_class, String p_value) { keep(p_class, "displayName", new String[] { p_value }); }
    public static void setGenericDialogHandler(String p_class, String p_value) { keep(p_class, "handler", new String[] { p_value }); }

    private static synchronized void keep(String p_class, String p_kind, Object p_values)
    {
        Map<String, List<Object>> registry = s_registry.get(p_class);
        if (registry == null)
        {
            registry = new HashMap<String, List<Object>>();
            s_registry.put(p_class, registry);
        }
        List<Object> values = registry.get(p_kind);
        if (values == null)
        {
            values = new ArrayList<Object>();
            registry.put(p_kind, values);
        }
        for (int i = 0; i < Array.getLength(p_values); i++)
        {
            values.add(Array.get(p_values, i));
        }
    }

    /** What the class registered of one kind, in registration order. */
    public static synchronized List<Object> getRegistered(String p_class, String p_kind)
    {
        Map<String, List<Object>> registry = s_registry.get(p_class);
        List<Object> values = registry == null ? null : registry.get(p_kind);
        return values == null ? Collections.emptyList() : values;
    }

    public String identifier()
    {
        try
        {
            return (String) getClass().getMethod("getClassIdentifier").invoke(null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public void setAttribute(String p_name, Object p_value)
    {
        m_attributes.put(p_name, p_value);
    }

    /** The value set on the rule, else the registered default value. */
    public Object getAttribute(String p_name)
    {
        if (m_attributes.containsKey(p_name))
        {
            return m_attributes.get(p_name);
        }
        String identifier = identifier();
        int index = getRegistered(identifier, "names").indexOf(p_name);
        List<Object> defaults = getRegistered(identifier, "defaults");
        return index >= 0 && index < defaults.size() ? defaults.get(index) : null;
    }

    /** Replaces each ${data item} in the text by its value in the session. */
    public String checkForSubstitution(String p_text, FormSession p_formSession, boolean p_flag)
    {
        if (p_text == null)
        {
            return null;
        }
        Matcher matcher = SUBSTITUTION.matcher(p_text);
        StringBuffer result = new StringBuffer();
        while (matcher.find())
        {
            Object value = p_formSession.getSessionDictionary().getPropertyValue(matcher.group(1));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value.toString()));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    public Object getDisplayComponent(String p_attributeName)
    {
        return m_displayComponents.get(p_attributeName);
    }

    public void setDisplayComponent(String p_attributeName, Object p_component)
    {
        m_displayComponents.put(p_attributeName, p_component);
    }
}
