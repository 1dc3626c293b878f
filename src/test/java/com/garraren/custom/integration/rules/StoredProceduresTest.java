/*
 * Integration tests that run the ExecuteStoredProcedures rule through Forms.run against a local
 * MariaDB and read its output items back with Forms.value. Each test builds a fresh user name from
 * System.nanoTime, so the counts and the empty last login do not depend on rows left by earlier
 * runs. The first test checks the count the procedure returns and then reads REGISTRO_LOGINS
 * directly. The second test relies on maintainToken to create the login that lastLogin then
 * reports.
 */
package com.garraren.custom.integration.rules;

import static com.garraren.custom.integration.rules.Forms.run;
import static com.garraren.custom.integration.rules.Forms.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.acquire.intelligentforms.FormSession;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import com.temenos.db.OracleDatabaseConnection;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs against this machine's MariaDB with the stand-in procedures of stubs/procedures.sql loaded.
 */
public class StoredProceduresTest {

    /**
     * Runs once before any test, so every connection made in the class picks up these properties;
     * the oracle.db names are kept even though they point at the MariaDB driver and local test
     * schema.
     */
    @BeforeClass
    public static void pointAtMariaDB() {
	System.setProperty("oracle.db.driver", "org.mariadb.jdbc.Driver");
	System.setProperty("oracle.db.url", "jdbc:mariadb://127.0.0.1:3306/test");
	System.setProperty("oracle.db.user", "root");
	System.setProperty("oracle.db.password", "");
    }

    /**
     * Calls MaintainSessionToken with four input items and fixed cookie, token and status values;
     * Login.Result is declared empty and holds the procedure's output after the run.
     */
    private static FormSession maintainToken(String user) throws Exception {
	return run("rule=" + ExecuteStoredProcedures.class.getName(), "attribute.StoredProcedureName=MaintainSessionToken",
		"attribute.InputParameters=Login.User,Login.Cookie,Login.Token,Login.Status",
		"attribute.OutputParameters=Login.Result", "item.Login.User=" + user, "item.Login.Cookie=c1",
		"item.Login.Token=t1", "item.Login.Status=A", "item.Login.Result=");
    }

    /**
     * Calls lastlogindetails with the user as its only input; Login.LastLogin is declared empty
     * and receives the output.
     */
    private static FormSession lastLogin(String user) throws Exception {
	return run("rule=" + ExecuteStoredProcedures.class.getName(), "attribute.StoredProcedureName=lastlogindetails",
		"attribute.InputParameters=Login.User", "attribute.OutputParameters=Login.LastLogin",
		"item.Login.User=" + user, "item.Login.LastLogin=");
    }

    @Test
    public void maintainSessionTokenCountsTheUsersLogins() throws Exception {
	// A name that has not logged in before, so the first call below counts from zero.
	String user = "user" + System.nanoTime();
	// The result counts the user's logins including this one: "1" after the first call and "2"
	// after the second.
	assertEquals("1", value(maintainToken(user), "Login.Result"));
	assertEquals("2", value(maintainToken(user), "Login.Result"));
	// Checks the stored rows as well as the returned count: both calls used token t1, so two rows
	// are expected.
	Connection connection = OracleDatabaseConnection.getConnection();
	try {
	    PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM REGISTRO_LOGINS WHERE USUARIO = ? AND TOKEN = ?");
	    statement.setString(1, user);
	    statement.setString(2, "t1");
	    ResultSet rows = statement.executeQuery();
	    // COUNT(*) always yields exactly one row, so next() is not checked.
	    rows.next();
	    assertEquals(2, rows.getInt(1));
	} finally {
	    // Closed in finally so a failed assertion does not leave the connection open.
	    connection.close();
	}
    }

    @Test
    public void lastLoginDetailsGivesTheLatestLoginOrNothing() throws Exception {
	String user = "user" + System.nanoTime();
	// Before any login the procedure leaves the output unset, and the test expects null rather
	// than an empty string.
	assertNull(value(lastLogin(user), "Login.LastLogin"));
	maintainToken(user);
	String last = (String) value(lastLogin(user), "Login.LastLogin");
	// The value is passed as the assertion message so a failure shows it; the pattern needs a date
	// and time of day, and anything may follow the seconds, such as a fraction.
	assertTrue(last, last.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}.*"));
    }
}
