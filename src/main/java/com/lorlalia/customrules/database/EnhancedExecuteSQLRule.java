/*
 * Runs a configured SQL statement on a chosen database source with up to fifteen typed parameters.
 * It then either copies result rows into a data group and the row count into a data item, or runs
 * the statement as an update and commits. The static block and addParameters register the dialog
 * attributes through parallel arrays. The NumParams listener flag lets the dialog handler named in
 * HANDLER show only the parameter fields in use. evaluate reads those attributes, caches a
 * connection object in the session, prepares and binds the statement, and returns 1 on success or
 * 0 when its try block throws.
 */
package com.lorlalia.customrules.database;

import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.IGenericDialogSpec;
import com.acquire.intelligentforms.data.SessionDictionary;
import com.acquire.intelligentforms.entities.DataSource;
import com.acquire.intelligentforms.entities.Property;
import com.acquire.intelligentforms.entities.PropertyGroup;
import com.acquire.intelligentforms.entities.db.DBDataConnection;
import com.acquire.intelligentforms.entities.db.DBDataSource;
import com.acquire.intelligentforms.rules.IErrorHandlingRule;
import com.acquire.intelligentforms.rules.IRule;
import com.acquire.intelligentforms.rules.Rule;
import com.acquire.jdbc.AcquirePreparedStatement;
import com.acquire.jdbc.JDCConnection;
import com.acquire.util.DebugLog;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;

/**
 * Attribute names below are also the keys read back with getAttribute in evaluate, and the
 * parameter ones are built as prefix + number + postfix, e.g. "P3Type" and "P3".
 */
public class EnhancedExecuteSQLRule extends Rule implements IRule, IErrorHandlingRule, IGenericDialogSpec
{
    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = 230720071110L;

    /**
     * Dialog handler name
     */
    public static final String HANDLER = "com.lorlalia.customrules.database.EnhancedExecuteSQLDialogHandler";

    /**
     * Name
     */
    public static final String CLASSNAME = "Enhanced Execute SQL Custom Rule v1.4";

    /**
     * Main Tab
     */
    public static final String DETAILS_TAB = "Details";

    /**
     * Parameters Tab
     */
    public static final String PARAMETERS_TAB = "Query Parameters";

    /**
     * Maximum number of parameters
     */
    public static final int NUMBER_OF_PARAMETERS = 15;

    /**
     * Attribute - selected database source
     */
    public static final String ATT_DBSOURCE = "DBSource";

    /**
     * Attribute - query
     */
    public static final String ATT_QUERY = "Query";

    /**
     * Attribute - number of parameters
     */
    public static final String ATT_NUMPARAMS = "NumParams";

    /**
     * Attribute - P (parameter value)
     */
    public static final String ATT_PARAM_PREFIX = "P";

    /**
     * Attribute Postfix - ParameterType
     */
    public static final String ATT_PARAM_TYPE_POSTFIX = "Type";

    /**
     * Attribute - context destination DataGroup
     */
    public static final String ATT_DESTDATAGROUP = "DestDataGroup";

    /**
     * Attribute - context destination DataItem
     */
    public static final String ATT_DESTDATAITEM = "DestDataItem";

    /**
     * Parameter types
     */
    public static final String PARAMETERTYPES = "Integer|Long|Double|String|Date";

    /**
     * Builds the combo choices for NumParams, then registers the five base attributes; each array
     * below is read by position against the names array, so adding or moving an attribute means
     * editing every array in step.
     */
    static
    {
        // Choices for the number of parameters: 0 up to the maximum
        StringBuffer numberOfParamsBuffer = new StringBuffer("0");
        for (int paramNum = 1; paramNum <= EnhancedExecuteSQLRule.NUMBER_OF_PARAMETERS; paramNum++)
        {
            // Gives "0|1|2|...|15", the pipe-separated choices of the combo, matching the
            // parameter loops elsewhere that run up to NUMBER_OF_PARAMETERS.
            numberOfParamsBuffer.append("|").append(paramNum);
        }

        EnhancedExecuteSQLRule.setRequiredAttributesNames(
            EnhancedExecuteSQLRule.CLASSNAME,
            new String[]
            {
                EnhancedExecuteSQLRule.ATT_DBSOURCE,
                EnhancedExecuteSQLRule.ATT_QUERY,
                EnhancedExecuteSQLRule.ATT_NUMPARAMS,
                EnhancedExecuteSQLRule.ATT_DESTDATAGROUP,
                EnhancedExecuteSQLRule.ATT_DESTDATAITEM,
            });

        EnhancedExecuteSQLRule.setRequiredAttributesLabel(
            EnhancedExecuteSQLRule.CLASSNAME,
            new String[]
            {
                "Database source",
                "SQL Query",
                "Number of parameters",
                "Destination data group",
                "Destination data item",
            });

        EnhancedExecuteSQLRule.setRequiredAttributesHelpText(
            EnhancedExecuteSQLRule.CLASSNAME,
            new String[]
            {
                "Choose the database source",
                "Enter the query with ? for each parameter",
                "How many parameters does the prepared statement accept?",
                "Select the data group where the result set will be written to",
                "Select the data item where the number of query results will be written to"
            });

        // NumParams uses a plain combo fed by the buffer, while the query is free text in a text
        // area.
        EnhancedExecuteSQLRule.setRequiredAttributesComponentType(
            EnhancedExecuteSQLRule.CLASSNAME,
            new String[]
            {
                "com.acquire.intelligentforms.ide.mappingeditor.DataMappingChooser",
                "javax.swing.JTextArea",
                "javax.swing.JComboBox",
                "com.acquire.intelligentforms.ide.dictionaryeditor.PropertyChooser",
                "com.acquire.intelligentforms.ide.dictionaryeditor.PropertyChooser",
            });

        EnhancedExecuteSQLRule.setRequiredAttributesComponentValue(
            EnhancedExecuteSQLRule.CLASSNAME,
            new Object[]
            {
                "Select database source|-1|true|false|com.acquire.intelligentforms.entities.db.DBDataSource",
                "ALL_CHARS",
                numberOfParamsBuffer.toString(),
                "Select a data group|-1|true|false|com.acquire.intelligentforms.entities.PropertyGroup",
                "Select a data item|-1|true|false|com.acquire.intelligentforms.entities.Property",
            });

        // Source, query and parameter count are required; leaving both destinations empty makes
        // evaluate run the statement as an update.
        EnhancedExecuteSQLRule.setRequiredAttributesManadatory(
            EnhancedExecuteSQLRule.CLASSNAME,
            new boolean[]
            {
                true, true, true, false, false
            });

        // The source must be a database source, and the destinations a data group and a data item
        // respectively.
        EnhancedExecuteSQLRule.setRequiredAttributesEntityDependence(
            EnhancedExecuteSQLRule.CLASSNAME,
            new Class[]
            {
                DBDataSource.class,
                null,
                null,
                PropertyGroup.class,
                Property.class
            });

        // Only NumParams is flagged, and its combo is the component whose selection
        // EnhancedExecuteSQLDialogHandler watches to show or hide parameter fields and the
        // parameters tab.
        EnhancedExecuteSQLRule.setRequiredAttributesListener(
            EnhancedExecuteSQLRule.CLASSNAME,
            new boolean[]
            {
                false, false, true, false, false
            });

        // Set default attribute values - remember sequence is IMPORTANT
        EnhancedExecuteSQLRule.setRequiredAttributesDefaultValues(
            EnhancedExecuteSQLRule.CLASSNAME,
            new String[]
            {
                "", // dbsource
                "", // sql
                "0", // number of parameters
                "", // dest data group
                "" // dest data item
            });

        EnhancedExecuteSQLRule.setRequiredAttributesTab(
            EnhancedExecuteSQLRule.CLASSNAME,
            new String[]
            {
                EnhancedExecuteSQLRule.DETAILS_TAB, EnhancedExecuteSQLRule.DETAILS_TAB,
                EnhancedExecuteSQLRule.DETAILS_TAB, EnhancedExecuteSQLRule.DETAILS_TAB,
                EnhancedExecuteSQLRule.DETAILS_TAB
        });

        // The second tab holds the parameter attributes registered next.
        EnhancedExecuteSQLRule.setRequiredTabNames(
            EnhancedExecuteSQLRule.CLASSNAME,
            new String[] { EnhancedExecuteSQLRule.DETAILS_TAB, EnhancedExecuteSQLRule.PARAMETERS_TAB });

        EnhancedExecuteSQLRule.addParameters(EnhancedExecuteSQLRule.CLASSNAME, EnhancedExecuteSQLRule.PARAMETERS_TAB);

        // Links the dialog to its handler by class name, so renaming or moving the handler class
        // requires updating HANDLER.
        EnhancedExecuteSQLRule.setGenericDialogHandler(EnhancedExecuteSQLRule.getClassIdentifier(), EnhancedExecuteSQLRule.HANDLER);
    }

    /**
     * Adds the parameter details
     *
     * @param p_className the class name
     * @param p_tabName the tab name
     */
    private static void addParameters(String p_className, String p_tabName)
    {
        // Registers a type and a value attribute for each parameter number from 1 to 15, named
        // such as "P1Type" and "P1", all placed on the given tab.
        for (int paramNum = 1; paramNum <= EnhancedExecuteSQLRule.NUMBER_OF_PARAMETERS; paramNum++)
        {
            Rule.setRequiredAttributesNames(
                p_className,
                new String[]
                {
                    EnhancedExecuteSQLRule.ATT_PARAM_PREFIX + paramNum + EnhancedExecuteSQLRule.ATT_PARAM_TYPE_POSTFIX,
                    EnhancedExecuteSQLRule.ATT_PARAM_PREFIX + paramNum
                });

            Rule.setRequiredAttributesLabel(
                p_className,
                new String[]
                {
                    "Date type for Parameter " + paramNum,
                    "Value for Parameter " + paramNum,
                });

            Rule.setRequiredAttributesHelpText(
                p_className,
                new String[]
                {
                    null,
                    null,
                });

            Rule.setRequiredAttributesComponentType(
                p_className,
                new String[]
                {
                    "javax.swing.JComboBox",
                    "com.acquire.intelligentforms.ide.dialogs.RichTextField|MULTI_RICH_VALUES",
                });

            // The type combo offers the five names from PARAMETERTYPES, which are the exact
            // strings evaluate compares against when binding.
            Rule.setRequiredAttributesComponentValue(
                p_className,
                new Object[]
                {
                    EnhancedExecuteSQLRule.PARAMETERTYPES,
                    "ALL_CHARS",
                });

            Rule.setRequiredAttributesManadatory(
                p_className,
                new boolean[]
                {
                    true, true
                });

            // Only the value attribute depends on Property; the type attribute is a fixed list.
            Rule.setRequiredAttributesEntityDependence(
                p_className,
                new Class[]
                {
                    null,
                    Property.class,
                });

            Rule.setRequiredAttributesListener(
                p_className,
                new boolean[]
                {
                    false, false
                });

            // Both default to empty; a parameter left with an empty type is not bound by evaluate.
            Rule.setRequiredAttributesDefaultValues(
                p_className,
                new String[] { "", "" });

            Rule.setRequiredAttributesTab(
                p_className,
                new String[]
                {
                    p_tabName, p_tabName,
                });
        }
    }

    /**
     * Get the class identifier (name)
     *
     * @return the name
     */
    public static String getClassIdentifier()
    {
        return EnhancedExecuteSQLRule.CLASSNAME;
    }

    /**
     * Get the display string for the rule
     *
     * @return the display string
     */
    public String getDisplayString()
    {
        // A source not yet chosen shows as "null" here, since string concatenation renders a null
        // reference that way.
        String source = (String)this.getAttribute(EnhancedExecuteSQLRule.ATT_DBSOURCE);
        return "Enhanced SQL query on database source " + source;
    }

    /**
     * Does the rule support a specific return value
     *
     * @return true
     */
    public boolean supportsErrorCode()
    {
        // Matches evaluate, which returns 0 on error rather than always 1.
        return true;
    }

    /**
     * Constructor
     *
     * @param p_formContext the current context
     */
    public EnhancedExecuteSQLRule(FormContext p_formContext)
    {
        super(p_formContext);
    }

    /**
     * Execute the rule.
     *
     * @param p_formSession the running form session
     * @return 1 when successful, 0 on error
     * @throws Exception when closing the connection fails
     */
    public int evaluate(FormSession p_formSession) throws Exception
    {
        FormContext formContext = p_formSession.getFormContext();

        // Declared outside the try so the finally block can close whatever was opened before a
        // failure.
        JDCConnection con = null;
        AcquirePreparedStatement pStmt = null;
        ResultSet rs = null;

        try
        {
            SessionDictionary sessionDictionary = p_formSession.getSessionDictionary();

            // Get context where data must be transferred to
            String resultDatagroup = (String)this.getAttribute(EnhancedExecuteSQLRule.ATT_DESTDATAGROUP);
            String resultDataitem = (String)this.getAttribute(EnhancedExecuteSQLRule.ATT_DESTDATAITEM);

            // Get the database source
            String sourceName = (String)this.getAttribute(EnhancedExecuteSQLRule.ATT_DBSOURCE);
            // The source is looked up by the name stored in the attribute and cast to DBDataSource
            // below, so only database sources are expected here.
            DataSource dataSource = (DataSource)formContext.getEntity(sourceName, DataSource.class);

            // Try to get the connection from the session first
            String connectionName = "DBDataConnection" + dataSource.getName();
            // The connection object is cached as a session variable under "DBDataConnection" plus
            // the source name, so it is initialised only on the first run for each source in a
            // session.
            DBDataConnection dataConnection = (DBDataConnection)p_formSession.getVariable(connectionName);
            if (dataConnection == null)
            {
                // We did not have it so get our connection
                dataConnection = new DBDataConnection();
                dataConnection.initialise(p_formSession,(DBDataSource)dataSource);
                p_formSession.setVariable(connectionName, dataConnection);
            }

            // The JDBC connection itself is taken from the data source on every run and closed in
            // finally.
            con = ((DBDataSource)dataSource).getConnection(p_formSession);

            // Get the query
            String query = (String)this.getAttribute(EnhancedExecuteSQLRule.ATT_QUERY);
            StringBuffer debugLine = null;
            // The debug text is assembled only at level 4 or above, and every append below checks
            // for null.
            if (p_formSession.getDebugLevel() >= 4)
            {
                debugLine = new StringBuffer("Enhanced SQL Execute Query: '").append(query).append("' ");
            }
            // The query text is prepared as written; values enter only through the bound
            // parameters.
            pStmt = con.prepareStatement(query);

            // Bind the parameters
            int numParams = Integer.parseInt((String)this.getAttribute(EnhancedExecuteSQLRule.ATT_NUMPARAMS));
            // The count selects how many of P1..P15 are bound, each to the same JDBC index, so
            // parameter n fills the n-th ? in the query; a count that is not a number throws and
            // the rule returns 0.
            for (int paramNum = 1; paramNum <= numParams; paramNum++)
            {
                if ((debugLine != null) && (paramNum == 1))
                {
                    debugLine.append("[");
                }

                String val = this.checkForSubstitution((String)this.getAttribute(EnhancedExecuteSQLRule.ATT_PARAM_PREFIX + paramNum), p_formSession, false);

                // Parameter type name as chosen in the dialog
                String type = (String)this.getAttribute(EnhancedExecuteSQLRule.ATT_PARAM_PREFIX + paramNum + EnhancedExecuteSQLRule.ATT_PARAM_TYPE_POSTFIX);

                // Each type converts the value text before binding; a parse failure throws and
                // makes the rule return 0, and a type matching none of the five names leaves that
                // index unbound.
                if ("Integer".equals(type))
                {
                    pStmt.setInt(paramNum, Integer.parseInt(val));
                    if (debugLine != null)
                    {
                        debugLine.append(val);
                    }
                }
                else if ("Long".equals(type))
                {
                    pStmt.setLong(paramNum, Long.parseLong(val));
                    if (debugLine != null)
                    {
                        debugLine.append(val);
                    }
                }
                else if ("Double".equals(type))
                {
                    pStmt.setDouble(paramNum, Double.parseDouble(val));
                    if (debugLine != null)
                    {
                        debugLine.append(val);
                    }
                }
                else if ("String".equals(type))
                {
                    pStmt.setString(paramNum, val);
                    if (debugLine != null)
                    {
                        debugLine.append(val);
                    }
                }
                else if ("Date".equals(type))
                {
                    // The entered value takes the JDBC form yyyy-mm-dd hh:mm:ss.
                    pStmt.setTimestamp(paramNum, Timestamp.valueOf(val));
                    if (debugLine != null)
                    {
                        debugLine.append(val);
                    }
                }

                // Separates values and closes the list after the last one, e.g. two values a and b
                // give "[a, b]".
                if (debugLine != null)
                {
                    if (paramNum < numParams)
                    {
                        debugLine.append(", ");
                    }
                    else
                    {
                        debugLine.append("]");
                    }
                }
            }

        	// Level 4 is checked again because debugLine is null below that level.
        	if (p_formSession.getDebugLevel() >= 4)
        	{
                p_formSession.outputDebugMessage(debugLine, 4);
        	}

            // With a destination group or item the statement is a query: each row goes to the next
            // instance of the group, one data item per column, and the row count to the item.
            // Otherwise it runs as an update and commits at once.
            boolean toGroup = (resultDatagroup != null) && (resultDatagroup.length() > 0);
            boolean toItem = (resultDataitem != null) && (resultDataitem.length() > 0);
            if (toGroup || toItem)
            {
                rs = pStmt.executeQuery();
                ResultSetMetaData columns = rs.getMetaData();
                // rows is both the running count and the 1-based instance index, e.g. the first
                // row goes to Group[1].
                int rows = 0;
                while (rs.next())
                {
                    rows++;
                    // When only the data item is set the column loop never runs, so rows are
                    // counted but not copied.
                    for (int column = 1; toGroup && (column <= columns.getColumnCount()); column++)
                    {
                        // Each column label names the data item, e.g. a column labelled NAME on
                        // row 2 goes to Group[2].NAME; getString returns null for SQL NULL.
                        sessionDictionary.setPropertyValue(resultDatagroup + "[" + rows + "]." + columns.getColumnLabel(column), rs.getString(column));
                    }
                }
                if (toItem)
                {
                    // With no rows the item receives "0".
                    sessionDictionary.setPropertyValue(resultDataitem, Integer.toString(rows));
                }
                p_formSession.outputDebugMessage("Database records read: " + rows, 3);
                // Returning here still runs finally, which closes the result set, statement and
                // connection.
                return 1;
            }
        	// Reached only when neither destination is set; the result is the affected row count,
        	// logged below at level 3.
        	int result = pStmt.executeUpdate();
            con.commit();

            // Debug
            p_formSession.outputDebugMessage("Database record inserted: " + result, 3);
        }
        catch(Exception e)
        {
            // Any failure in the try, including number parsing or a SQL error, is printed, written
            // to the system error log and turned into a 0 result instead of propagating.
            DebugLog log = (DebugLog)formContext.getSysErrLog(false);
            e.printStackTrace();
            log.println(e);
            return 0;
        }
        finally
        {
            // Closes in reverse order of opening; each is null when the failure happened before it
            // was opened, and an exception thrown here propagates out of evaluate as the throws
            // clause allows.
            if (rs != null)
            {
                rs.close();
            }
            if (pStmt != null)
            {
                pStmt.close();
            }
            if (con != null)
            {
                con.close();
            }
        }

        // Reached only after a successful update; the query path returned earlier.
        return 1;
    }
}
