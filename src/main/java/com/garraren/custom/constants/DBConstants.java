package com.garraren.custom.constants;

/**
 * Database constants required for T24 data ware house to establish database
 * connection
 */
public class DBConstants {
	
	// Oracle constants
	public static final String DB_ORACLE_DRIVER_CLASS = "oracle.jdbc.driver.OracleDriver";

	
	/**
	 * Thin driver URL in host:port:SID form, pointing to a database on the local machine.
	 */
	public static final String DB_ORACLE_JDBC_URL = "jdbc:oracle:thin:@localhost:1521:T24R15INT"; 
	
	public static final String DB_ORACLE_USER_NAME = "APPSTATS_USER";
	
	/**
	 * Read together with the driver, URL and user above to open the connection.
	 */
	public static final String DB_ORACLE_PASSWORD = "<DB_PASSWORD>";

}
