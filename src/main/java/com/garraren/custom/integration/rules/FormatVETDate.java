/*
 * Converts a date string such as "Fri Jul 29 17:59:25 VET 2016", taken from one session data item,
 * into dd/MM/yyyy and stores it in a second data item. evaluate resolves the Input and Output
 * attributes to item names and delegates to the static formatVETDate, which needs no session and
 * can be called on its own. formatVETDate swaps the VET zone label for a numeric offset so
 * SimpleDateFormat can parse it, then reprints only the calendar date. Parse failures propagate as
 * ParseException and leave the output item untouched.
 */
package com.garraren.custom.integration.rules;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.IGenericDialogSpec;
import com.acquire.intelligentforms.data.SessionDictionary;
import com.acquire.intelligentforms.entities.Property;
import com.acquire.intelligentforms.rules.IErrorHandlingRule;
import com.acquire.intelligentforms.rules.IRule;
import com.acquire.intelligentforms.rules.Rule;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * FormatVETDate rule is used to convert a String date in the format
 * 'Fri Jul 29 17:59:25 VET 2016' to the format dd/MM/yyyy.
 * 
 * VET (Venezuela Time) is handled as the UTC offset -04:00.
 */
public class FormatVETDate 
	extends Rule
		implements IRule, IErrorHandlingRule, IGenericDialogSpec
{
	/** Version UID for serialization */
	private static final long serialVersionUID = 1L;

	/** The class name */
	public static final String CLASSNAME = "Format VET Date";

	/** The date input attribute name */
	public static final String ATTR_DATE_INPUT = "Input";
	
	/** The rule result attribute name */
	public static final String ATTR_RESULT = "Output";

	// 	static block.
	static
	{
		// required parameters setup
		setRequiredAttributesNames(CLASSNAME,
				new String[] { ATTR_DATE_INPUT, ATTR_RESULT });
		setRequiredAttributesLabel(CLASSNAME,
				new String[] { "String data Item", "Result data item" });
		setRequiredAttributesHelpText(CLASSNAME, 
				new String[] {"String date format e.g:Mon Feb 02 22:00:00 VET 2017 ", "Formatted date dd/mm/yyyy" });
		setRequiredAttributesComponentType(CLASSNAME,
				new String[] { "com.acquire.intelligentforms.ide.dictionaryeditor.PropertyChooser",
						"com.acquire.intelligentforms.ide.dictionaryeditor.PropertyChooser" });
		setRequiredAttributesComponentValue(CLASSNAME,
				new Object[] { "Data Item Chooser|-1|true|false|com.acquire.intelligentforms.entities.Property",
						"Data Item Chooser|-1|true|false|com.acquire.intelligentforms.entities.Property" });
		setRequiredAttributesManadatory(CLASSNAME, new boolean[] { true, true });
		setRequiredAttributesEntityDependence(CLASSNAME, new Class[] { Property.class,  Property.class });
		setRequiredAttributesListener(CLASSNAME, new boolean[] { false, false });
		setRequiredAttributesTab(CLASSNAME, new String[] { "Details", "Details" });
		setRequiredTabNames(CLASSNAME, new String[] { "Details" });
		// help file
		setHelpFile(CLASSNAME, "unknown.htm");
		setClassDisplayName(CLASSNAME, "Format VET Date");
	}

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
	}

	/**
	 * This constructor is used to set context
	 * 
	 * @param p_context
	 */
	public FormatVETDate(ContextObject p_context)
	{
		super(p_context);
	} 

	/**
	 * This method is used to string display string
	 * 
	 * @return String
	 */
	public String getDisplayString()
	{
		return "Format VET Date";
	} 

	/**
	 * This method is used to handle IErrorHandlingRule
	 * 
	 * @return boolean
	 */
	public boolean supportsErrorCode()
	{
		return false;
	} 

	/**
	 * This method is used to evalute the rule.
	 * 
	 * @param p_formSession the form session
	 * @exception Exception
	 */
	public int evaluate(FormSession p_formSession) throws Exception
	{
		SessionDictionary oSecDic = p_formSession.getSessionDictionary();
		String inputDataItem = (String) getAttribute(ATTR_DATE_INPUT);
		// The stored value must be a String; a null value makes formatVETDate throw
		// NullPointerException at the replace call.
		String inputData = (String)oSecDic.getPropertyValue(inputDataItem);

		// Any ParseException from here propagates before setPropertyValue, so the output item is
		// written only for a parsed date.
		String result = formatVETDate(inputData);
		oSecDic.setPropertyValue((String) getAttribute(ATTR_RESULT), result);
		return 1;
	}
	
	
	/** 
	 * Receives a String Date representation and returns it a String as a regular Date format
	 * Handles 'VET' time zone
	 * @param input the date string
	 * @throws ParseException
	 */
	public static String formatVETDate(String input) throws ParseException { 
		// Replaces VET with -0400 UTC offset representation for VET
		input = input.replace("VET","-0400");
	
		// Day and month names such as "Fri" and "Jul" are English whatever the JVM default locale;
		// the numeric offset substituted above is accepted by the z field.
		SimpleDateFormat sdf = new SimpleDateFormat("E MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
		// Formatters are created per call, so concurrent evaluations never share a
		// SimpleDateFormat, whose instances keep mutable parse state; text not matching the
		// pattern throws ParseException.
		Date parsedDate = sdf.parse(input);
		// Formats the output
		SimpleDateFormat print = new SimpleDateFormat("dd/MM/yyyy");
		
		// The output formatter prints in VET (-04:00), so the date is the input's own calendar date
		// whatever the JVM's time zone.
		print.setTimeZone(TimeZone.getTimeZone("GMT-04:00"));
		return print.format(parsedDate);
	}

}
