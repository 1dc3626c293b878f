/*
 * Reads an amount string from one session data item, strips HTML-encoded and literal commas,
 * parses the rest as a double and stores it as a BigDecimal in a second data item. The static
 * block registers the two attributes, Input then Output, through parallel arrays keyed by
 * CLASSNAME, so each array entry must stay at the same index as its attribute name. At runtime
 * evaluate is the only path: it resolves each attribute to a data item name, then reads or writes
 * that item through the session dictionary.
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

import java.math.BigDecimal;

/**
 * 
 * @(Class) FormatAmountToDouble.java
 * 
 * The FormatAmountToDouble is a rule responsible for converting an input amount
 * to decimal value(double)
 */

public class FormatAmountToDouble extends Rule implements IRule, IErrorHandlingRule, IGenericDialogSpec
{
	/** Version UID for serialization */
	private static final long serialVersionUID = 1L;

	/** The class name */
	public static final String CLASSNAME = "Format amount to double";

	/** The input amount in String */
	public static final String ATTR_INPUT_AMOUNT = "Input";

	/** The double result */
	public static final String ATTR_DOUBLE_RESULT = "Output";

	// Static block.
	static
	{
		// Required Parameters Setup
		setRequiredAttributesNames(CLASSNAME,
				new String[]
				{ ATTR_INPUT_AMOUNT, ATTR_DOUBLE_RESULT });
		// These arrays are read by position against the names array, so index 0 always describes
		// Input and index 1 Output; reordering one array alone mismatches the editor settings.
		setRequiredAttributesLabel(CLASSNAME,
				new String[]
				{ "Amount data item", "Result data item" });
		setRequiredAttributesHelpText(CLASSNAME,
				new String[]
				{ "Amount with junk chars ", "The amount parsed to double" });
		setRequiredAttributesComponentType(CLASSNAME,
				new String[]
				{ "com.acquire.intelligentforms.ide.dictionaryeditor.PropertyChooser",
				  "com.acquire.intelligentforms.ide.dictionaryeditor.PropertyChooser" });
		setRequiredAttributesComponentValue(CLASSNAME,
				new Object[]
				{ "Data Item Chooser|-1|true|false|com.acquire.intelligentforms.entities.Property",
				  "Data Item Chooser|-1|true|false|com.acquire.intelligentforms.entities.Property" });
		setRequiredAttributesManadatory(CLASSNAME,
				new boolean[] { true, true });
		setRequiredAttributesEntityDependence(CLASSNAME, new Class[] { Property.class, Property.class });
		setRequiredAttributesListener(CLASSNAME, new boolean[]
				{ false, false });
		setRequiredAttributesTab(CLASSNAME, new String[]
				{ "Details", "Details" });
		setRequiredTabNames(CLASSNAME, new String[] { "Details" });
		// Help File
		setHelpFile(CLASSNAME, "unknown.htm");
		setClassDisplayName(CLASSNAME, "Format Amount To Double");
	}// End Static

	/**
	 * This method is used to obtain the unique identifier used to uniquely
	 * identify the process stage class. It may be the name of the class (such
	 * as "Accept"), or an icon file name, or any other meaningful string that
	 * helps to distinguish the process stage
	 *
	 * @return unique identifier name
	 */
	public static String getClassIdentifier()
	{
		return CLASSNAME;
	}// End getClassIdentifier

	/**
	 * This method should be implemented for every new Rule. It is used by the
	 * expression builder and other places in the GUI to display simple
	 * non-javascript text.
	 * 
	 * @return a <CODE>String</CODE> equivalent of the expression, suitable for
	 *         display in the GUI.
	 */
	public String getDisplayString()
	{
		return "Format Amount To Double";
	}// End getDisplayString

	/**
	 * Constructor.
	 *
	 * @param p_context
	 *            The context object (it supplies stuff like the data
	 *            dictionary, logging services, etc.)
	 */

	public FormatAmountToDouble(FormContext p_context)
	{
		super(p_context);
	} // End constructor

	/**
	 * This method is used to understand whether rule supports error code or
	 * not.
	 *
	 * @return boolean value
	 */
	public boolean supportsErrorCode()
	{
		return false;
	} // End supportsErrorCode

	/**
	 * This method is used to process the rule.
	 *
	 * @param p_formSession
	 *            session instance.
	 *
	 * @throws Exception
	 *             if the amount cannot be parsed
	 */

	public int evaluate(FormSession p_formSession) throws Exception
	{
		SessionDictionary oSecDic = p_formSession.getSessionDictionary();

		// The attribute holds the name of a data item, not the amount; the amount itself comes
		// from a second lookup in the session dictionary.
		String inputDataItem = (String) getAttribute(ATTR_INPUT_AMOUNT);
		// The cast requires the item to hold a String; any other value type throws
		// ClassCastException here.
		String inputData = (String) oSecDic.getPropertyValue(inputDataItem);

		// Should we validate for null/Empty value
		if (inputData != null)
		{
			// Remove all the junk characters
			inputData = inputData.replaceAll("&amp;#44;", "");
			// Each pattern is removed wherever it occurs, so "1&#44;234.50" and "1,234.50" both
			// become "1234.50"; the dot is kept as the decimal point, which means "12,50" written
			// with a decimal comma becomes 1250.
			inputData = inputData.replaceAll("&#44;", "");
			// just in case we have a comma too
			inputData = inputData.replaceAll(",", "");
		}
		// A null input skips the cleanup and makes Double.valueOf throw NullPointerException, and
		// text that is still not numeric throws NumberFormatException; either one propagates out
		// of evaluate and leaves the output item unchanged.
		Double value = Double.valueOf(inputData);
		// BigDecimal.valueOf goes through the double's shortest decimal string, so 1234.5 is
		// stored as 1234.5 rather than its full binary expansion.
		oSecDic.setPropertyValue((String) getAttribute(ATTR_DOUBLE_RESULT), BigDecimal.valueOf(value.doubleValue()));
		// Success always returns 1; failure is reported only by the exceptions above.
		return 1;
	}// End evaluate
}
