/* Stand-in for the forms host: the form's data dictionary, the defined groups and data items. */
package com.acquire.intelligentforms.data;

import com.acquire.intelligentforms.entities.Property;
import com.acquire.intelligentforms.entities.PropertyGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.naming.NameNotFoundException;

public class DataDictionary
{
    private final Map<String, String> m_properties = new LinkedHashMap<String, String>();
    private final Set<String> m_groups = new LinkedHashSet<String>();

    /** Defines a data item of the given type, and the groups on its path with it. */
    public void defineProperty(String p_path, String p_type)
    {
        String name = definitionName(p_path);
        m_properties.put(name, p_type);
        for (int dot = name.indexOf('.'); dot > 0; dot = name.indexOf('.', dot + 1))
        {
            m_groups.add(name.substring(0, dot));
        }
    }

    public PropertyGroup getPropertyGroup(String p_path) throws NameNotFoundException
    {
        if (!m_groups.contains(definitionName(p_path)))
        {
            throw new NameNotFoundException("Unable to find data group: " + p_path);
        }
        return new PropertyGroup(this, instancePath(p_path, true));
    }

    public Property getProperty(String p_path, boolean p_create)
    {
        String type = m_properties.get(definitionName(p_path));
        return type == null ? null : new Property(instancePath(p_path, false), type);
    }

    /** The data items and groups directly under a group instance, keyed under that instance. */
    public ArrayList<Object> getChildren(String p_groupKey)
    {
        String parent = definitionName(p_groupKey);
        ArrayList<Object> children = new ArrayList<Object>();
        for (Map.Entry<String, String> property : m_properties.entrySet())
        {
            if (isChild(parent, property.getKey()))
            {
                children.add(new Property(p_groupKey + property.getKey().substring(parent.length()), property.getValue()));
            }
        }
        for (String group : m_groups)
        {
            if (isChild(parent, group))
            {
                children.add(new PropertyGroup(this, p_groupKey + group.substring(parent.length()) + "[1]"));
            }
        }
        return children;
    }

    private static boolean isChild(String p_parent, String p_name)
    {
        return p_name.startsWith(p_parent + ".") && p_name.indexOf('.', p_parent.length() + 1) < 0;
    }

    public static String definitionName(String p_path)
    {
        return p_path.replaceAll("\\[\\d*\\]", "");
    }

    /** Gives each group segment lacking an index the first instance, the last one too when it names a group. */
    public static String instancePath(String p_path, boolean p_group)
    {
        String[] segments = p_path.split("\\.");
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < segments.length; i++)
        {
            result.append(i > 0 ? "." : "").append(segments[i]);
            if ((p_group || i < segments.length - 1) && !segments[i].endsWith("]"))
            {
                result.append("[1]");
            }
        }
        return result.toString();
    }
}
