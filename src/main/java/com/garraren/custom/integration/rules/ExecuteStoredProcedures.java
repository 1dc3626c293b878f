/*
 * Forms rule that calls one of two Oracle stored procedures and moves values between the session
 * dictionary and the procedure's parameters. The static block registers four designer attributes:
 * a procedure name picked from a drop-down, plus input, output and in-out lists of dictionary
 * properties. evaluate reads those attributes, runs substitution on each non-blank list and splits
 * it on commas, then dispatches by procedure name. Each helper opens a connection, runs the call
 * and writes the OUT value back into the dictionary. Errors are printed and rethrown; otherwise
 * evaluate returns 1.
 */
package com.garraren.custom.integration.rules;

import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.IGenericDialogSpec;
import com.acquire.intelligentforms.data.SessionDictionary;
import com.acquire.intelligentforms.entities.Property;
import com.acquire.intelligentforms.rules.IErrorHandlingRule;
import com.acquire.intelligentforms.rules.IRule;
import com.acquire.intelligentforms.rules.Rule;
import com.acquire.util.StringUtils;
import com.temenos.db.OracleDatabaseConnection;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

public class ExecuteStoredProcedures extends Rule implements IRule,
	IErrorHandlingRule, IGenericDialogSpec {
    
    private static final long serialVersionUID = 1L;
    
    public static final String CLASSNAME = "Execute Oracle Stored Procedures";

    /* Rule Attribute Names */
    public static final String ATTR_STORED_PROCEDURE_NAME = "StoredProcedureName";
    /**
     * Pipe-separated options for the name attribute's JComboBox; evaluate matches these two names
     * case-insensitively.
     */
    public static final String STORED_PROCEDURES = "LastLoginDetails|MaintainSessionToken";
    public static final String ATTR_INPUT_PARAMETERS = "InputParameters";
    public static final String ATTR_OUTPUT_PARAMETERS = "OutputParameters";
    public static final String ATTR_INOUT_PARAMETERS = "InputAndOutputParameters";

    static {
	// Every setRequiredAttributes* array is positional and must keep the order name, input,
	// output, in-out, with four entries each.
	setRequiredAttributesNames(CLASSNAME, new String[] {
		ATTR_STORED_PROCEDURE_NAME, ATTR_INPUT_PARAMETERS,
		ATTR_OUTPUT_PARAMETERS, ATTR_INOUT_PARAMETERS });
	setRequiredAttributesLabel(CLASSNAME, new String[] {
		"Stored Procedure Name", "Input Parameters", "Output Parameters",
		"InOut Parameters" });
	setRequiredAttributesHelpText(CLASSNAME, new String[] {
		"Stored Procedure Name", "IN parameters", "OUT parameters",
		"INOUT parameters" });
	setRequiredAttributesComponentType(CLASSNAME, new String[] {
		"javax.swing.JComboBox",
		"com.acquire.intelligentforms.ide.dictionaryeditor.PropertyChooser|RICH_VALUES",
		"com.acquire.intelligentforms.ide.dictionaryeditor.PropertyChooser|RICH_VALUES",
		"com.acquire.intelligentforms.ide.dictionaryeditor.PropertyChooser|RICH_VALUES" });
	setRequiredAttributesComponentValue(
		CLASSNAME,
		new Object[] {
			STORED_PROCEDURES,
			"Data Item Chooser|-1|true|true|com.acquire.intelligentforms.entities.Property",
			"Data Item Chooser|-1|true|true|com.acquire.intelligentforms.entities.Property",
			"Data Item Chooser|-1|true|true|com.acquire.intelligentforms.entities.Property" });
	// Only the procedure name is mandatory; the parameter lists may be left empty.
	boolean[] mandatory = new boolean[] { true, false, false, false };
	setRequiredAttributesManadatory(CLASSNAME, mandatory);

	// null for the name attribute, which is a plain string tied to no dictionary entity; the three
	// lists choose Property entries.
	Class<?>[] entityClasses = new Class[] { null, Property.class,
		Property.class, Property.class };
	setRequiredAttributesEntityDependence(CLASSNAME, entityClasses);
	setRequiredAttributesListener(CLASSNAME, new boolean[] { false, false,
		false, false });

	setRequiredAttributesTab(CLASSNAME, new String[] { "Details", "Details",
		"Details", "Details" });

	final String[] tabNames = new String[1];
	tabNames[0] = "Details";
	setRequiredTabNames(CLASSNAME, tabNames);
	setHelpFile(CLASSNAME, "unknown.htm");
	setClassDisplayName(CLASSNAME, CLASSNAME);
    }

    /**
     * Obtain the class identifier for the rule.
     * 
     * @return The rule identifier.
     */
    public static String getClassIdentifier() {
	return CLASSNAME;
    }

    /**
     * Returns a string describing this rule.
     * 
     * @return A string describing this rule.
     */
    public String getDisplayString() {
	return CLASSNAME;
    }

    // Constructor
    /**
     * Creates the rule for the given context.
     * 
     * @param p_context
     *            The form context.
     */
    public ExecuteStoredProcedures(final FormContext p_context) {
	super(p_context);
    }

    /**
     * Support error codes.
     * 
     * @return True if the rule supports the ability to pass error codes.
     */
    public boolean supportsErrorCode() {
	return false;
    }

    /**
     * runs this rule
     * 
     * @return 1 always
     */

    public int evaluate(FormSession p_formSession) throws Exception {
	SessionDictionary sesDic = p_formSession.getSessionDictionary();
	String procName = (String) getAttribute(ATTR_STORED_PROCEDURE_NAME);
	String inputParams = (String) getAttribute(ATTR_INPUT_PARAMETERS);
	String outputParams = (String) getAttribute(ATTR_OUTPUT_PARAMETERS);
	String inoutParams = (String) getAttribute(ATTR_INOUT_PARAMETERS);

	List<String> iParams = null;
	List<String> oParams = null;
	List<String> ioParams = null;

	// A blank attribute leaves its list null; substitution runs on the raw text before the comma
	// split.
	if (inputParams != null && inputParams.trim().length() > 0) {
	    inputParams = checkForSubstitution(inputParams, p_formSession,
		    false);
	    iParams = StringUtils.splitList(inputParams, ",", true);
	}

	if (outputParams != null && outputParams.trim().length() > 0) {
	    outputParams = checkForSubstitution(outputParams, p_formSession,
		    false);
	    oParams = StringUtils.splitList(outputParams, ",", true);
	}

	if (inoutParams != null && inoutParams.trim().length() > 0) {
	    inoutParams = checkForSubstitution(inoutParams, p_formSession, false);
	    ioParams = StringUtils.splitList(inoutParams, ",", true);
	}

	String lastLogin = null;
	try {
	    if (procName != null
		    && procName.equalsIgnoreCase("LastLoginDetails")) {
		// This branch ignores the split lists: the whole input string is used as one property name
		// holding the user ID, and the whole output string as the property that receives the date,
		// so each attribute must name exactly one property here.
		lastLogin = callLastLoginDetails(p_formSession, sesDic,
			(String) sesDic.getPropertyValue(inputParams));
		sesDic.setPropertyValue(outputParams, lastLogin);

	    } else if (procName.equalsIgnoreCase("MaintainSessionToken")) {
		// Needs at least four input names and one output name; fewer, or a blank attribute left as
		// null, throws an exception that the catch below rethrows.
		callMaintainSessionToken(p_formSession, sesDic, iParams, oParams);
	    }
	} catch (Exception e) {
	    // Any failure is printed and thrown to the form's error handling.
	    e.printStackTrace();
	    // Rethrown unchanged, so the form's error handling sees the original exception.
	    throw e;
	}
	return 1;
    }

    /**
     * callLastLoginDetails - calls the ULTIMO_LOGIN stored procedure and
     * returns the last login date
     * 
     * @return the last login date
     */

    private String callLastLoginDetails(FormSession p_formSession,
	    SessionDictionary sesDic, String userID) throws Exception,
	    SQLException {
	Connection con = null;
	CallableStatement cstmt = null;
	String date = null;

	try {
	    con = OracleDatabaseConnection.getConnection();

	    // JDBC escape syntax: position 1 is the user-ID IN parameter, and position 2 the VARCHAR
	    // OUT read after execute.
	    cstmt = con.prepareCall("{ call ULTIMO_LOGIN(?,?) }");
	    cstmt.setString(1, userID);
	    cstmt.registerOutParameter(2, Types.VARCHAR);
	    cstmt.execute();

	    date = cstmt.getString(2);
	} finally {
	    // The statement is closed before its connection, and each close is guarded, so a failure
	    // in getConnection or prepareCall still releases whatever was opened.
	    if (cstmt != null)
		cstmt.close();
	    if (con != null)
		con.close();
	}
	return date;
    }

    /**
     * callMaintainSessionToken - calls the single stored procedure for user
     * registration and sets out params
     */

    private void callMaintainSessionToken(FormSession p_formSession,
	    SessionDictionary sesDic, List<String> iParams, List<String> oParams)
	    throws Exception, SQLException {
	Connection con = null;
	CallableStatement cstmt = null;
	// The input order is fixed: user ID, cookie ID, last token and status map to call positions 1
	// to 4, each looked up in the dictionary and cast to String.
	String userID = (String) sesDic.getPropertyValue(iParams.get(0));
	String cookieID = (String) sesDic.getPropertyValue(iParams.get(1));
	String lastToken = (String) sesDic.getPropertyValue(iParams.get(2));
	String status = (String) sesDic.getPropertyValue(iParams.get(3));

	try {
	    con = OracleDatabaseConnection.getConnection();

	    cstmt = con.prepareCall("{ call REGISTRO_LOGIN(?,?,?,?,?) }");
	    cstmt.setString(1, userID);
	    cstmt.setString(2, cookieID);
	    cstmt.setString(3, lastToken);
	    cstmt.setString(4, status);
	    // Position 5 is the only OUT value; after execute it is written to the first output
	    // property.
	    cstmt.registerOutParameter(5, Types.NVARCHAR);
	    cstmt.execute();

	    sesDic.setPropertyValue(oParams.get(0), (cstmt.getString(5)));
	} finally {
	    if (cstmt != null)
		cstmt.close();
	    if (con != null)
		con.close();
	}
    }
}
