/*
 * Stand-in for the forms host's rule editor: a rule's dialog, one field per registered attribute in
 * the registered tabs. open does the editor's part: it builds the dialog with the rule's values,
 * creates and initialises the registered handler, and adds it as listener to the listening fields.
 */
package com.acquire.intelligentforms.ide.dialogs;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.IGenericDialogHandler;
import com.acquire.intelligentforms.rules.Rule;

import java.awt.event.ItemListener;
import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class GenericDialog extends JPanel
{
    private static final long serialVersionUID = 1L;

    private final JTabbedPane m_tabbedPane = new JTabbedPane();
    private final Map<String, JPanel> m_tabs = new LinkedHashMap<String, JPanel>();
    private final Map<String, JComponent[]> m_fields = new LinkedHashMap<String, JComponent[]>();
    private final Map<String, String> m_fieldTabs = new LinkedHashMap<String, String>();
    private boolean m_initialised;

    public GenericDialog(Rule p_rule)
    {
        String identifier = p_rule.identifier();
        for (Object tab : Rule.getRegistered(identifier, "tabNames"))
        {
            JPanel panel = new JPanel();
            m_tabs.put((String) tab, panel);
            m_tabbedPane.addTab((String) tab, panel);
        }
        List<Object> names = Rule.getRegistered(identifier, "names");
        List<Object> types = Rule.getRegistered(identifier, "componentTypes");
        List<Object> values = Rule.getRegistered(identifier, "componentValues");
        List<Object> labels = Rule.getRegistered(identifier, "labels");
        List<Object> tabs = Rule.getRegistered(identifier, "tabs");
        for (int i = 0; i < names.size(); i++)
        {
            String name = (String) names.get(i);
            Object value = p_rule.getAttribute(name);
            JComponent field;
            if ("javax.swing.JComboBox".equals(types.get(i)))
            {
                JComboBox<String> combo = new JComboBox<String>(((String) values.get(i)).split("\\|"));
                combo.setSelectedItem(value);
                field = combo;
            }
            else
            {
                field = new JTextField(value == null ? "" : value.toString());
            }
            JLabel label = new JLabel((String) labels.get(i));
            String tab = (String) tabs.get(i);
            m_tabs.get(tab).add(label);
            m_tabs.get(tab).add(field);
            m_fields.put(name, new JComponent[] { label, field });
            m_fieldTabs.put(name, tab);
            p_rule.setDisplayComponent(name, field);
        }
        add(m_tabbedPane);
    }

    public static GenericDialog open(ContextObject p_context, Rule p_rule) throws ReflectiveOperationException
    {
        GenericDialog dialog = new GenericDialog(p_rule);
        String identifier = p_rule.identifier();
        List<Object> handlerName = Rule.getRegistered(identifier, "handler");
        if (!handlerName.isEmpty())
        {
            IGenericDialogHandler handler = (IGenericDialogHandler) Class.forName((String) handlerName.get(0)).newInstance();
            handler.initialiseGenericDialog(p_context, dialog, p_rule);
            List<Object> listeners = Rule.getRegistered(identifier, "listeners");
            List<Object> names = Rule.getRegistered(identifier, "names");
            for (int i = 0; i < listeners.size(); i++)
            {
                JComponent field = dialog.m_fields.get(names.get(i))[1];
                if (Boolean.TRUE.equals(listeners.get(i)) && field instanceof JComboBox && handler instanceof ItemListener)
                {
                    ((JComboBox<?>) field).addItemListener((ItemListener) handler);
                }
            }
        }
        dialog.m_initialised = true;
        return dialog;
    }

    public boolean isInitialised()
    {
        return m_initialised;
    }

    public void showTab(String p_afterTab, String p_tab, int p_index, boolean p_show)
    {
        JPanel panel = m_tabs.get(p_tab);
        int at = m_tabbedPane.indexOfComponent(panel);
        if (p_show && at < 0)
        {
            int index = p_index >= 0 ? p_index : m_tabbedPane.indexOfComponent(m_tabs.get(p_afterTab)) + 1;
            m_tabbedPane.insertTab(p_tab, null, panel, null, index);
        }
        else if (!p_show && at >= 0)
        {
            m_tabbedPane.removeTabAt(at);
        }
    }

    public void showField(String p_attributeName, boolean p_show)
    {
        for (JComponent component : m_fields.get(p_attributeName))
        {
            component.setVisible(p_show);
        }
    }

    /** Chooses a value in a field, as a user would. */
    public void select(String p_attributeName, String p_value)
    {
        JComponent field = m_fields.get(p_attributeName)[1];
        if (field instanceof JComboBox)
        {
            ((JComboBox<?>) field).setSelectedItem(p_value);
        }
        else
        {
            ((JTextField) field).setText(p_value);
        }
    }

    public boolean isShown(String p_attributeName)
    {
        return m_fields.get(p_attributeName)[1].isVisible();
    }

    public boolean isTabShown(String p_tab)
    {
        return m_tabbedPane.indexOfComponent(m_tabs.get(p_tab)) >= 0;
    }

    public String getLabel(String p_attributeName)
    {
        return ((JLabel) m_fields.get(p_attributeName)[0]).getText();
    }

    public void print(PrintStream p_out)
    {
        for (String tab : m_tabs.keySet())
        {
            p_out.println("tab " + tab + ": " + (isTabShown(tab) ? "shown" : "hidden"));
            for (Map.Entry<String, String> field : m_fieldTabs.entrySet())
            {
                if (field.getValue().equals(tab))
                {
                    String name = field.getKey();
                    p_out.println("  " + name + " \"" + getLabel(name) + "\": " + (isShown(name) ? "shown" : "hidden"));
                }
            }
        }
    }
}
