/*
 * Writes a run of monthly statement periods into numbered instances of a chosen data group,
 * starting with the current month and stepping back one month at a time. evaluate reads the three
 * string attributes registered in the static block, strips any index suffix from the group name
 * and passes them to getStatementPeriods. That method formats each month in the given locale. It
 * sets four data items per instance: the formatted label, its month name, its year and a two-digit
 * month number.
 */
package com.garraren.custom.integration.rules;

import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.IGenericDialogSpec;
import com.acquire.intelligentforms.data.SessionDictionary;
import com.acquire.intelligentforms.entities.PropertyGroup;
import com.acquire.intelligentforms.rules.IErrorHandlingRule;
import com.acquire.intelligentforms.rules.IRule;
import com.acquire.intelligentforms.rules.Rule;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.naming.NameNotFoundException;

public class StatementPeriods extends Rule implements IRule, IErrorHandlingRule, IGenericDialogSpec  {

    private static final long serialVersionUID = 1L;

    public static final String CLASSNAME = "Statement Periods";

    /** Attribute - number of periods */
    public static final String ATTR_NUMBER_OF_PERIODS = "NumberOfPeriods";

    /** Attribute - Locale */
    public static final String ATTR_LOCALE_INPUT = "Input";

    /** Attribute - results for periods */
    public static final String ATTR_RESULT_DATA_GROUP = "Output";


    /**
     * Registers the three attributes; every array is read by position against the names array, so
     * index 0 is the period count, 1 the locale and 2 the output group.
     */
    static
    {
    		setRequiredAttributesNames(CLASSNAME,
    				new String[] { ATTR_NUMBER_OF_PERIODS, ATTR_LOCALE_INPUT, ATTR_RESULT_DATA_GROUP});

    		setRequiredAttributesLabel(CLASSNAME,
    				new String[] { "Input Number of Periods", "Input Locale", "Result data group"});

    		setRequiredAttributesHelpText(CLASSNAME,
    				new String[] { "Input number of periods e.g 3,6,12", "Input the Locale for periods e.g: en,es", "The result data group with period, year and month data items" });

    		setRequiredAttributesComponentType(CLASSNAME,
    				new String[] { "com.acquire.intelligentforms.ide.dialogs.RichTextField",
    						"com.acquire.intelligentforms.ide.dialogs.RichTextField|MULTI_RICH_VALUES",
    						"com.acquire.intelligentforms.ide.dictionaryeditor.PropertyChooser" });

    		setRequiredAttributesComponentValue(CLASSNAME,
    				new Object[] { "ALL_CHARS", "All_CHARS", "Data Item Chooser|-1|true|false|com.acquire.intelligentforms.entities.PropertyGroup" });

    		setRequiredAttributesManadatory(CLASSNAME,
    				new boolean[] { true, true, true });

    		setRequiredAttributesEntityDependence(CLASSNAME,
    				new Class[] { null,null, PropertyGroup.class });

    		setRequiredAttributesListener(CLASSNAME,
    				new boolean[] { false, false, false });

    		setRequiredAttributesTab(CLASSNAME,
    				new String[] { "Details", "Details", "Details" });

    		setRequiredTabNames(CLASSNAME,
    				new String[] { "Details" });

    		setHelpFile(CLASSNAME, "unknown.htm");
    		setClassDisplayName(CLASSNAME, CLASSNAME);
    }

    public static String getClassIdentifier() {
    		return CLASSNAME;
    }
    
    public String getDisplayString() {
    		return CLASSNAME;
    }

    public boolean supportsErrorCode() {
    		return false;
    }

    public StatementPeriods(FormContext p_context) {
    		super(p_context);
    }

    /**
     * The main processing method. Writes the statement periods into the output data group.
     * @param p_formSession the running session
     * @return always 1
     * @throws Exception when things go wrong
     */
    public int evaluate(FormSession p_formSession) throws Exception {
    		String locale = (String) getAttribute(ATTR_LOCALE_INPUT);
    		String noOfPeriods = (String) getAttribute(ATTR_NUMBER_OF_PERIODS);
    		String outputGroup = (String) getAttribute(ATTR_RESULT_DATA_GROUP);
    		//remove the bracket if its a Data Item select
            if (outputGroup.endsWith("]"))
            {
                // A group picked from the chooser can carry an index, e.g. "Periods[1]" becomes
                // "Periods", so instance indexes can be appended below.
                outputGroup = outputGroup.substring(0, outputGroup.lastIndexOf("["));
            }

    		// With no locale nothing is written, yet the rule still reports 1.
    		if (locale != null) {
    			getStatementPeriods(noOfPeriods, locale, outputGroup,  p_formSession );
    		}

    		return 1;
    }

    private static void getStatementPeriods(String periods, String locale, String outputGroup,FormSession p_formSession)  throws NameNotFoundException, Exception {

    		// Data item names set under each group instance, in the same order as the four writes
    		// below.
    		String[] di = new String[] { "period","month","year", "MonthInDigit" };

            SessionDictionary sessionDictionary = p_formSession.getSessionDictionary();


    		Calendar cal = GregorianCalendar.getInstance();
    		// The pattern gives a full month name and a four-digit year separated by one space,
    		// which the split below relies on.
    		SimpleDateFormat df = new SimpleDateFormat("MMMM yyyy",new Locale(locale));
    		// A non-numeric count throws NumberFormatException, which leaves evaluate as an
    		// exception.
    		int p = Integer.parseInt(periods);
    		Date currentMonth = new Date();
    		cal.setTime(currentMonth);
    		cal.set(Calendar.DAY_OF_MONTH, 1);



    		// The first label comes from the current time; cal was set from the same instant, so
    		// both describe the current month.
    		String nextMonthAsString = df.format(currentMonth);

    		//first period
			String output = outputGroup + "[" + 1 +"].";
			String monthInDigit = null;
			// Runs p+1 times, e.g. a count of 3 fills instances 1 to 4: the current month and the
			// three before it. A count of 0 still writes one instance.
			for(int i = 1 ; i <= p+1 ; i++ )

			{
				if (nextMonthAsString != null) {
					String[] sub = nextMonthAsString.split(" ");
					// Calendar.MONTH is zero-based, hence the increment below to get 1 to 12.
					int mon =   cal.get(Calendar.MONTH);

					//converting to month in digit as we add one to month
					mon++;

					// Pads single digits, e.g. index 2 becomes 3 and then "03".
					if (mon < 10) {

						monthInDigit = "0"+Integer.toString(mon);
					}

					else {

						monthInDigit = Integer.toString(mon) ;
					}
		            p_formSession.outputDebugMessage("*** "+nextMonthAsString, 4);

					sessionDictionary.setPropertyValue(output+di[0], nextMonthAsString);
					sessionDictionary.setPropertyValue(output+di[1], sub[0]);
					sessionDictionary.setPropertyValue(output+di[2], sub[1]);
					sessionDictionary.setPropertyValue(output+di[3], monthInDigit);
				}
			    // The prefix for the next instance is built before cal steps back, so instance i+1
			    // receives the month produced by that step.
			    output = outputGroup + "[" +(i+1) +"].";
			    // Setting MONTH to one less rolls over leniently, so January becomes December of
			    // the previous year. The day of month is 1, so a shorter month never overflows.
			    cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) -1);
			    nextMonthAsString = df.format(cal.getTime());
			}

    }


}
