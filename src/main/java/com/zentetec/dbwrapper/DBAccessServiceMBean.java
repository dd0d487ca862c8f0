/*
 * Joins the database executor with the JDBC settings it is given: driver class, connection URL,
 * user and password.
 */
package com.zentetec.dbwrapper;

import org.jboss.system.ServiceMBean;

/** Standard MBean interface of DBAccessService. */
public interface DBAccessServiceMBean extends ServiceMBean, DBAccessExecutor {
	String getDbDriver();
	void setDbDriver(String dbDriver);
	String getConnectionUrl();
	void setConnectionUrl(String connectionUrl);
	String getUser();
	void setUser(String user);
	String getPasswd();
	void setPasswd(String passwd);
}
