package com.temenos.db;

import com.garraren.custom.constants.DBConstants;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens JDBC connections to the Oracle database of DBConstants. The system properties
 * oracle.db.driver, oracle.db.url, oracle.db.user and oracle.db.password point it at another
 * database.
 */
public class OracleDatabaseConnection {

    public static Connection getConnection() throws ClassNotFoundException, SQLException {
	Class.forName(System.getProperty("oracle.db.driver", DBConstants.DB_ORACLE_DRIVER_CLASS));
	return DriverManager.getConnection(System.getProperty("oracle.db.url", DBConstants.DB_ORACLE_JDBC_URL),
		System.getProperty("oracle.db.user", DBConstants.DB_ORACLE_USER_NAME),
		System.getProperty("oracle.db.password", DBConstants.DB_ORACLE_PASSWORD));
    }
}
