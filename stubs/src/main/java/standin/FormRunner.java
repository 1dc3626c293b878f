/*
 * Stand-in for the forms host: the runner that does the host's part for one form file (Java
 * properties). rule=<rule class>; attribute.<Name>=<value> for each attribute set on the rule;
 * item.<path>=<initial value> defines a data item, an empty value defining it with no value;
 * datasource.<Name>.url|user|password define a database data source; debug=<level> sets the
 * session's debug level. It evaluates the rule and prints "evaluate returned N" and every data item
 * that has a value or was defined. With dialog=true it opens the rule's dialog in the editor
 * instead, chooses each select.<Attribute>=<value>, and prints the dialog's tabs and fields.
 */
package standin;

import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.entities.db.DBDataSource;
import com.acquire.intelligentforms.ide.dialogs.GenericDialog;
import com.acquire.intelligentforms.rules.Rule;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

public class FormRunner
{
    public static void main(String[] p_args)
    {
        try
        {
            Properties form = new Properties();
            InputStream in = new FileInputStream(p_args[0]);
            try
            {
                form.load(in);
            }
            finally
            {
                in.close();
            }
            FormSession session = newSession(form);
            if (Boolean.parseBoolean(form.getProperty("dialog")))
            {
                openDialog(form, session).print(System.out);
                return;
            }
            System.out.println("evaluate returned " + evaluate(form, session));
            Map<String, Object> items = new TreeMap<String, Object>();
            for (String key : form.stringPropertyNames())
            {
                if (key.startsWith("item."))
                {
                    items.put(session.getSessionDictionary().processName(key.substring(5)), "");
                }
            }
            items.putAll(session.getSessionDictionary().getValues());
            for (Map.Entry<String, Object> item : items.entrySet())
            {
                System.out.println(item.getKey() + " = " + item.getValue());
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /** A session of a new context holding the form's data items and data sources. */
    public static FormSession newSession(Properties p_form) throws Exception
    {
        FormContext context = new FormContext();
        FormSession session = new FormSession(context);
        session.setDebugLevel(Integer.parseInt(p_form.getProperty("debug", "0")));
        for (String key : new TreeSet<String>(p_form.stringPropertyNames()))
        {
            String value = p_form.getProperty(key);
            if (key.startsWith("item."))
            {
                context.getDataDictionary().defineProperty(key.substring(5), "String");
                if (value.length() > 0)
                {
                    session.getSessionDictionary().setPropertyValue(key.substring(5), value);
                }
            }
            else if (key.startsWith("datasource.") && key.endsWith(".url"))
            {
                String name = key.substring(11, key.length() - 4);
                String prefix = "datasource." + name + ".";
                context.addEntity(name, new DBDataSource(name, value, p_form.getProperty(prefix + "user"), p_form.getProperty(prefix + "password")));
            }
        }
        return session;
    }

    /** The form's rule, constructed with the session's context, with the form's attributes set. */
    public static Rule newRule(Properties p_form, FormSession p_session) throws Exception
    {
        Class<?> ruleClass = Class.forName(p_form.getProperty("rule"));
        for (Constructor<?> constructor : ruleClass.getConstructors())
        {
            Class<?>[] parameters = constructor.getParameterTypes();
            if (parameters.length == 1 && parameters[0].isInstance(p_session.getFormContext()))
            {
                Rule rule = (Rule) constructor.newInstance(p_session.getFormContext());
                for (String key : p_form.stringPropertyNames())
                {
                    if (key.startsWith("attribute."))
                    {
                        rule.setAttribute(key.substring(10), p_form.getProperty(key));
                    }
                }
                return rule;
            }
        }
        throw new IllegalArgumentException("No constructor taking the form context: " + ruleClass);
    }

    public static int evaluate(Properties p_form, FormSession p_session) throws Exception
    {
        return newRule(p_form, p_session).evaluate(p_session);
    }

    public static GenericDialog openDialog(Properties p_form, FormSession p_session) throws Exception
    {
        GenericDialog dialog = GenericDialog.open(p_session.getFormContext(), newRule(p_form, p_session));
        for (String key : new TreeSet<String>(p_form.stringPropertyNames()))
        {
            if (key.startsWith("select."))
            {
                dialog.select(key.substring(7), p_form.getProperty(key));
            }
        }
        return dialog;
    }
}
