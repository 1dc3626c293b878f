/*
 * Integration tests of EnhancedExecuteSQLRule against a local MariaDB, plus dialog checks for it
 * and for FormatBalanceAmountToCSV. The insert helper binds three typed parameters from form items
 * and returns what FormRunner.evaluate gives. The tests expect 1 for a stored row and 0 when a
 * value does not fit its type. The select test reads rows into the repeating group Result and
 * their count into Count. The dialog tests open the rule's editor dialog and check which parameter
 * fields are shown and how the symbol fields are labelled. All inserting tests share the MOVEMENTS
 * table and use distinct ids from 7001 to 7004.
 */
package com.lorlalia.customrules.database;

import static com.garraren.custom.integration.rules.Forms.form;
import static com.garraren.custom.integration.rules.Forms.run;
import static com.garraren.custom.integration.rules.Forms.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.ide.dialogs.GenericDialog;
import com.garraren.custom.integration.rules.FormatBalanceAmountToCSV;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.Test;

import standin.FormRunner;

public class EnhancedExecuteSQLTest {

    /**
     * Used both for the direct JDBC calls and as the Main data source's URL, so the test and the
     * rule see the same database.
     */
    private static final String URL = "jdbc:mariadb://127.0.0.1:3306/test";

    private static int insert(int id, String idValue) throws Exception {
	Connection connection = DriverManager.getConnection(URL, "root", "");
	// The table is created if absent, and any row with the target id is deleted first. This keeps
	// reruns from hitting the primary key and keeps a leftover row from satisfying a later check.
	connection.createStatement().execute("CREATE TABLE IF NOT EXISTS MOVEMENTS (ID INT PRIMARY KEY, NAME VARCHAR(50), AMOUNT DOUBLE)");
	PreparedStatement delete = connection.prepareStatement("DELETE FROM MOVEMENTS WHERE ID = ?");
	delete.setInt(1, id);
	delete.executeUpdate();
	connection.close();
	// Each P attribute refers to a form item through ${...} and names its type. debug=4 turns on
	// the debug output that the first test reads from System.out.
	Properties form = form("rule=" + EnhancedExecuteSQLRule.class.getName(), "datasource.Main.url=" + URL,
		"datasource.Main.user=root", "datasource.Main.password=", "attribute.DBSource=Main",
		"attribute.Query=INSERT INTO MOVEMENTS (ID, NAME, AMOUNT) VALUES (?, ?, ?)", "attribute.NumParams=3",
		"attribute.P1Type=Integer", "attribute.P1=${Movement.Id}", "attribute.P2Type=String",
		"attribute.P2=${Movement.Name}", "attribute.P3Type=Double", "attribute.P3=${Movement.Amount}",
		"item.Movement.Id=" + idValue, "item.Movement.Name=Ann", "item.Movement.Amount=10.5", "debug=4");
	// The helper calls evaluate directly instead of Forms.run because run gives back the session,
	// not the rule's result.
	FormSession session = FormRunner.newSession(form);
	return FormRunner.evaluate(form, session);
    }

    private static ResultSet row(int id) throws Exception {
	// The connection is left open because closing it would also close the returned ResultSet.
	PreparedStatement select = DriverManager.getConnection(URL, "root", "").prepareStatement("SELECT NAME, AMOUNT FROM MOVEMENTS WHERE ID = ?");
	select.setInt(1, id);
	return select.executeQuery();
    }

    @Test
    public void insertsAndCommitsTheSubstitutedValues() throws Exception {
	PrintStream out = System.out;
	ByteArrayOutputStream printed = new ByteArrayOutputStream();
	// Output is captured with autoflush on and restored in finally, so a failing insert does not
	// leave System.out redirected.
	System.setOut(new PrintStream(printed, true));
	try {
	    assertEquals(1, insert(7001, "7001"));
	} finally {
	    System.setOut(out);
	}
	// The logged query ends with a quote and is followed by the bound values in order, showing
	// that each ${...} reference was replaced by its item's value.
	assertTrue(printed.toString(), printed.toString().contains("VALUES (?, ?, ?)' [7001, Ann, 10.5]"));
	// The row is read through a separate connection, which sees it only once the rule has
	// committed.
	ResultSet row = row(7001);
	assertTrue(row.next());
	assertEquals("Ann", row.getString(1));
	// A delta of 0 asks for an exact match; 10.5 is exactly representable as a double.
	assertEquals(10.5, row.getDouble(2), 0);
    }

    @Test
    public void aValueOfTheWrongTypeReturnsZero() throws Exception {
	// "seven" cannot be converted to Integer, so nothing is executed and evaluate gives 0. The
	// delete in insert ensures that no old row 7002 can make the next check pass by accident.
	assertEquals(0, insert(7002, "seven"));
	assertFalse(row(7002).next());
    }

    @Test
    public void selectWritesTheRowsAndTheirCount() throws Exception {
	// Stores rows 7003 and 7004, both named Ann.
	insert(7003, "7003");
	insert(7004, "7004");
	// P1 is a Date bound into DATE_FORMAT and P2 supplies 7003 to IN (?, 7004), so rows come back
	// in id order, 7003 then 7004. The column aliases Name and Day match the item names under
	// Result.
	FormSession session = run("rule=" + EnhancedExecuteSQLRule.class.getName(), "datasource.Main.url=" + URL,
		"datasource.Main.user=root", "datasource.Main.password=", "attribute.DBSource=Main",
		"attribute.Query=SELECT NAME AS Name, DATE_FORMAT(?, '%Y-%m-%d') AS Day FROM MOVEMENTS WHERE ID IN (?, 7004) ORDER BY ID",
		"attribute.NumParams=2", "attribute.P1Type=Date", "attribute.P1=2016-07-29 17:59:25", "attribute.P2Type=Integer",
		"attribute.P2=7003", "attribute.DestDataGroup=Result", "attribute.DestDataItem=Count", "item.Result.Name=",
		"item.Result.Day=", "item.Count=");
	// Count receives the number of rows returned, here 2.
	assertEquals("2", value(session, "Count"));
	// Result[2] holds the second row in id order, 7004.
	assertEquals("Ann", value(session, "Result[2].Name"));
	// DATE_FORMAT keeps only the date part of P1 and drops the time.
	assertEquals("2016-07-29", value(session, "Result[1].Day"));
    }

    private static GenericDialog dialog(String rule) throws Exception {
	// The form holds only the rule, so every attribute starts unset when the dialog opens.
	Properties form = form("rule=" + rule);
	return FormRunner.openDialog(form, FormRunner.newSession(form));
    }

    @Test
    public void numberOfParametersShowsThatManyParameterFields() throws Exception {
	GenericDialog dialog = dialog(EnhancedExecuteSQLRule.class.getName());
	// With NumParams unset, the parameters tab and the first parameter field start hidden.
	assertFalse(dialog.isTabShown(EnhancedExecuteSQLRule.PARAMETERS_TAB));
	assertFalse(dialog.isShown("P1"));
	// select changes the combo as a user would. The tab and field changes checked afterwards come
	// from the rule's dialog handler reacting to that selection.
	dialog.select(EnhancedExecuteSQLRule.ATT_NUMPARAMS, "3");
	assertTrue(dialog.isTabShown(EnhancedExecuteSQLRule.PARAMETERS_TAB));
	assertTrue(dialog.isShown("P3") && dialog.isShown("P3Type") && dialog.isShown("P1Type"));
	// Only the first three value and type fields appear; P4 and later, up to P15, stay hidden.
	assertFalse(dialog.isShown("P4") || dialog.isShown("P4Type") || dialog.isShown("P15"));
	// Lowering the number hides the fields that were shown before, so visibility follows the
	// current selection each time.
	dialog.select(EnhancedExecuteSQLRule.ATT_NUMPARAMS, "1");
	assertTrue(dialog.isShown("P1"));
	assertFalse(dialog.isShown("P2") || dialog.isShown("P3Type"));
    }

    @Test
    public void csvDialogLabelsEachSymbolByItsName() throws Exception {
	GenericDialog dialog = dialog(FormatBalanceAmountToCSV.class.getName());
	// Labels are compared exactly as the rule registers them.
	assertEquals("DigitGroup Symbol", dialog.getLabel(FormatBalanceAmountToCSV.ATTR_DIGIT_GROUP_SYMBOL));
	assertEquals("Decimal Separator", dialog.getLabel(FormatBalanceAmountToCSV.ATTR_DECIMAL_SYMBOL));
    }
}
