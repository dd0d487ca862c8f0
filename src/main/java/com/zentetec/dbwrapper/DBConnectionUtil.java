package com.zentetec.dbwrapper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Opens JDBC connections with the driver, URL, user and password that the DB services hand over
 * when they are created, and closes what a caller used.
 */
public class DBConnectionUtil {
	private static String connectionUrl = null;
	private static String user = null;
	private static String passwd = null;

	public static void configure(String dbDriver, String connectionUrl, String user, String passwd)
			throws ClassNotFoundException {
		Class.forName(dbDriver);
		DBConnectionUtil.connectionUrl = connectionUrl;
		DBConnectionUtil.user = user;
		DBConnectionUtil.passwd = passwd;
	}

	public static Connection getConnection() throws SQLException {
		return DriverManager.getConnection(connectionUrl, user, passwd);
	}

	public static void close(ResultSet rs, Statement stmt, Connection conn) {
		try {
			if (rs != null)
				rs.close();
			if (stmt != null)
				stmt.close();
			if (conn != null)
				conn.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
