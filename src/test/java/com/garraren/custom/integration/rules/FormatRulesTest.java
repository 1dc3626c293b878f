/*
 * Runs the formatting and helper rules through Forms.run, each with a one-rule form whose
 * attribute lines name the input and output items and whose item lines seed the session. Each test
 * then reads the output items back. Exceptions a rule throws reach the test unchanged, which the
 * expected-exception tests rely on.
 */
package com.garraren.custom.integration.rules;

import static com.garraren.custom.integration.rules.Forms.run;
import static com.garraren.custom.integration.rules.Forms.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.acquire.intelligentforms.FormSession;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;

public class FormatRulesTest {

    private static FormSession amount(String text) throws Exception {
	return run("rule=" + FormatAmountToDouble.class.getName(), "attribute.Input=Amount.Text",
		"attribute.Output=Amount.Value", "item.Amount.Text=" + text, "item.Amount.Value=");
    }

    @Test
    public void amountToDoubleDropsEncodedAndPlainCommas() throws Exception {
	// "&#44;" is the HTML character reference for a comma; both it and a plain comma are dropped.
	// BigDecimal.equals compares scale, so the stored value must be 1234.5 and not 1234.50.
	assertEquals(new BigDecimal("1234.5"), value(amount("1&#44;234.50"), "Amount.Value"));
	assertEquals(new BigDecimal("1234.5"), value(amount("1,234.50"), "Amount.Value"));
    }

    @Test(expected = NumberFormatException.class)
    public void amountToDoubleRejectsText() throws Exception {
	amount("twelve");
    }

    private static FormSession csv(String amount) throws Exception {
	return run("rule=" + FormatBalanceAmountToCSV.class.getName(), "attribute.Input=Balance.Amount",
		"attribute.DIGITGROUPSYMBOL=,", "attribute.DECIMALSYMBOL=.", "attribute.Output=Balance.Csv",
		"item.Balance.Amount=" + amount, "item.Balance.Csv=");
    }

    @Test
    public void amountToCsvGroupsDigits() throws Exception {
	// The group and decimal symbols come from attributes; 12345678.12 is grouped in threes left of
	// the point.
	assertEquals("12,345,678.12", value(csv("12345678.12"), "Balance.Csv"));
    }

    @Test
    public void amountToCsvRejectsEmptyAmount() throws Exception {
	try {
	    csv("");
	    fail();
	} catch (IllegalArgumentException e) {
	    // An empty amount fails before formatting, with a message starting "Invalid parameter: ".
	    assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid parameter: "));
	}
    }

    private static FormSession vet(String date) throws Exception {
	return run("rule=" + FormatVETDate.class.getName(), "attribute.Input=Login.Date",
		"attribute.Output=Login.Formatted", "item.Login.Date=" + date, "item.Login.Formatted=");
    }

    @Test
    public void vetDateKeepsTheInputsCalendarDate() throws Exception {
	// The input is in Date.toString form, and the output is dd/MM/yyyy of the same calendar day.
	// 22:00 VET is already the next day in UTC, so that case shows the day is not shifted, and the
	// es_VE default locale shows the English day and month names still parse.
	assertEquals("29/07/2016", value(vet("Fri Jul 29 17:59:25 VET 2016"), "Login.Formatted"));
	assertEquals("29/07/2016", FormatVETDate.formatVETDate("Fri Jul 29 22:00:00 VET 2016"));
	Locale locale = Locale.getDefault();
	Locale.setDefault(new Locale("es", "VE"));
	try {
	    assertEquals("29/07/2016", FormatVETDate.formatVETDate("Fri Jul 29 17:59:25 VET 2016"));
	} finally {
	    Locale.setDefault(locale);
	}
    }

    @Test(expected = ParseException.class)
    public void vetDateRejectsOtherText() throws Exception {
	vet("29 July 2016");
    }

    @Test
    public void sessionIdIsNewFortyHexCharacters() throws Exception {
	String[] form = { "rule=" + GenerateSessionID.class.getName(), "attribute.UserName=Login.User",
		"attribute.SessionID=Login.SessionID", "item.Login.User=ann", "item.Login.SessionID=" };
	String first = (String) value(run(form), "Login.SessionID");
	// Forty lowercase hex digits, and a second run for the same user must give a different ID.
	assertTrue(first, first.matches("[0-9a-f]{40}"));
	assertNotEquals(first, value(run(form), "Login.SessionID"));
    }

    @Test
    public void statementPeriodsGoBackOneMonthARow() throws Exception {
	FormSession session = run("rule=" + StatementPeriods.class.getName(), "attribute.NumberOfPeriods=3",
		"attribute.Input=es", "attribute.Output=Periods[1]", "item.Periods.period=",
		"item.Periods.month=", "item.Periods.year=", "item.Periods.MonthInDigit=");
	// Expected rows start at the current month, pinned to day 1, and step back one month per row.
	Calendar month = Calendar.getInstance();
	month.set(Calendar.DAY_OF_MONTH, 1);
	SimpleDateFormat name = new SimpleDateFormat("MMMM", new Locale("es"));
	// NumberOfPeriods=3 yields four rows, the current month plus three earlier ones, and row 5
	// stays empty. MonthInDigit is the month number padded to two digits.
	for (int row = 1; row <= 4; row++) {
	    String periods = "Periods[" + row + "].";
	    String year = String.valueOf(month.get(Calendar.YEAR));
	    assertEquals(name.format(month.getTime()) + " " + year, value(session, periods + "period"));
	    assertEquals(name.format(month.getTime()), value(session, periods + "month"));
	    assertEquals(year, value(session, periods + "year"));
	    assertEquals(String.format("%02d", month.get(Calendar.MONTH) + 1), value(session, periods + "MonthInDigit"));
	    month.add(Calendar.MONTH, -1);
	}
	assertEquals(null, value(session, "Periods[5].period"));
    }
}
