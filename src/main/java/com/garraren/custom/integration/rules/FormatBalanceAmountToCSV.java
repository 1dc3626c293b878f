/*
 * Passes a decimal amount string from one session data item, together with two symbols configured
 * directly on the rule, to DecimalPropertyFormat.formatForClient and writes the returned string to
 * a second data item. The static block registers four attributes in the order Input,
 * DIGITGROUPSYMBOL, DECIMALSYMBOL, Output, and every parallel array is read by that index. Input
 * and Output name Property data items, while the two symbol attributes hold literal text from rich
 * text fields. evaluate rejects a null or empty amount with an exception before anything is
 * written.
 */
package com.garraren.custom.integration.rules;

import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.IGenericDialogSpec;
import com.acquire.intelligentforms.data.SessionDictionary;
import com.acquire.intelligentforms.data.validation.format.DecimalPropertyFormat;
import com.acquire.intelligentforms.entities.Property;
import com.acquire.intelligentforms.rules.IErrorHandlingRule;
import com.acquire.intelligentforms.rules.IRule;
import com.acquire.intelligentforms.rules.Rule;

/**
 * The FormatBalanceAmountToCSV is a rule responsible for converting an input decimal amount
 * to comma separated values, using the configured decimal and digit group symbols.
 */
public class FormatBalanceAmountToCSV extends Rule implements IRule, IErrorHandlingRule, IGenericDialogSpec
{

	/** Version UID for serialization */
	private static final long serialVersionUID = 1L;

	/** The class display name */
	public static final String CLASSNAME = "Format VE Amount to CSV";

	/** The amount */
	public static final String ATTR_AMOUNT_INPUT = "Input";

	/** digit Group Symbol - 12,345,678.12 digit group symbol is , */
	public static final String ATTR_DIGIT_GROUP_SYMBOL = "DIGITGROUPSYMBOL";

	/** decimal  Symbol - 12,345,678.12 decimal symbol is . */
	public static final String ATTR_DECIMAL_SYMBOL = "DECIMALSYMBOL";

	/** the amount in string CSV format */
	public static final String ATTR_STRING_RESULT = "Output";

	// Static block.
	static
	{
		// Required Parameters Setup
		setRequiredAttributesNames(CLASSNAME,
				new String[] {ATTR_AMOUNT_INPUT, ATTR_DIGIT_GROUP_SYMBOL, ATTR_DECIMAL_SYMBOL, ATTR_STRING_RESULT });
		// Entries in this and the following arrays are matched to the names array by index, not by
		// text, so element 1 always applies to DIGITGROUPSYMBOL and element 2 to DECIMALSYMBOL.
		setRequiredAttributesLabel(CLASSNAME,
				new String[] { "Amount data item",  "DigitGroup Symbol", "Decimal Separator", "Resulting CSV data item" });
		setRequiredAttributesHelpText(CLASSNAME,
				new String[] { "Decimal amount field to be converted to CSV ", "DigitGroup Separator", "Decimal Separator", "The decimal value parsed to comma separated values" });
		setRequiredAttributesComponentType(CLASSNAME,
				new String[] { "com.acquire.intelligentforms.ide.dictionaryeditor.PropertyChooser",
						"com.acquire.intelligentforms.ide.dialogs.RichTextField|MULTI_RICH_VALUES",
						"com.acquire.intelligentforms.ide.dialogs.RichTextField|MULTI_RICH_VALUES",
						"com.acquire.intelligentforms.ide.dictionaryeditor.PropertyChooser" });
		setRequiredAttributesComponentValue(CLASSNAME,
				new Object[]{ "Data Item Chooser|-1|true|false|com.acquire.intelligentforms.entities.Property",
						"ALL_CHARS", "ALL_CHARS",
						"Data Item Chooser|-1|true|false|com.acquire.intelligentforms.entities.Property" });
		setRequiredAttributesManadatory(CLASSNAME, new boolean[] { true, true, true, true });
		// The two symbol attributes have no entity class, unlike Input and Output, which point at
		// Property data items.
		setRequiredAttributesEntityDependence(CLASSNAME, new Class[] { Property.class, null, null, Property.class });
		setRequiredAttributesListener(CLASSNAME, new boolean[] { false, false, false, false });
		setRequiredAttributesTab(CLASSNAME, new String[] { "Details", "Details", "Details", "Details" });
		setRequiredTabNames(CLASSNAME, new String[] { "Details" });
		// Help File
		setHelpFile(CLASSNAME, "unknown.htm");
		setClassDisplayName(CLASSNAME, "Format VE Amount to CSV");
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
		return "Format VE Amount to CSV";
	}

	/**
	 * Constructor.
	 *
	 * @param p_context
	 *            The context object (it supplies stuff like the data
	 *            dictionary, logging services, etc.)
	 */
	public FormatBalanceAmountToCSV(FormContext p_context)
	{
		super(p_context);
	}

	/**
	 * This method is used to understand whether rule supports error code or
	 * not.
	 *
	 * @return boolean value
	 */
	public boolean supportsErrorCode()
	{
		return false;
	}

	/**
	 * This method is used to parse the decimal amount to comma separated values.
	 * If the input amount is null or empty an IllegalArgumentException is thrown.
	 * 
	 * @exception Exception, generically
	 */
	public int evaluate(FormSession p_formSession) throws Exception
	{
		SessionDictionary secDic = p_formSession.getSessionDictionary(); 	      
		String inputDataItem = (String)getAttribute(ATTR_AMOUNT_INPUT);
		// The Input attribute is only a data item name; the amount is read from the session
		// dictionary and must be a String, or the cast throws ClassCastException.
		String inputData = (String)secDic.getPropertyValue(inputDataItem);

		// Unlike Input and Output, the symbols are used as the attribute values themselves, with
		// no dictionary lookup here.
		String digitGroupInput = (String)getAttribute(ATTR_DIGIT_GROUP_SYMBOL);
		String decimalSymbolInput = (String)getAttribute(ATTR_DECIMAL_SYMBOL);

		// Both null and "" fall to the exception branch, so an empty amount never reaches the
		// formatter; a string of only spaces does pass this check.
		if (inputData != null && inputData.length()>0)
		{
			// The formatter takes the decimal symbol before the digit group symbol; swapping these
			// two arguments would swap the roles of the configured symbols.
			String value = DecimalPropertyFormat.formatForClient(inputData, decimalSymbolInput, digitGroupInput);
			// The result is written only on this branch, so on failure the output item keeps
			// whatever value it had.
			secDic.setPropertyValue((String) getAttribute(ATTR_STRING_RESULT), value);
		}
		else 
		{
			// The message embeds the rejected value, giving "Invalid parameter: null" for a
			// missing value and "Invalid parameter: " for an empty one.
			throw new IllegalArgumentException("Invalid parameter: " + inputData);
		}
		// 1 is returned only after a successful write.
		return 1;
	}
}
