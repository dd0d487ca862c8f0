/*
 * Attributes of the message processing service: the message pool, DB store, publish and term
 * manage service names, the interceptor list as one string, the processing thread count and its
 * own JDBC settings.
 */
package com.zentetec.msg.process;

import org.jboss.system.ServiceMBean;

/** Standard MBean interface of TermMsgProcessService. */
public interface TermMsgProcessServiceMBean extends ServiceMBean {
	String getMsgPoolServiceName();
	void setMsgPoolServiceName(String msgPoolServiceName);
	String getDbStoreServiceName();
	void setDbStoreServiceName(String dbStoreServiceName);
	String getMsgPublishServiceName();
	void setMsgPublishServiceName(String msgPublishServiceName);
	String getTermManageServiceName();
	void setTermManageServiceName(String termManageServiceName);
	String getInterceptors();
	void setInterceptors(String interceptors);
	/**
	 * One MsgProcessTask per thread, each taking messages from the pool and running the
	 * interceptor chain.
	 */
	int getTermMsgProcessThreadNum();
	void setTermMsgProcessThreadNum(int threadNum);
	String getDbDriver();
	void setDbDriver(String dbDriver);
	String getConnectionUrl();
	void setConnectionUrl(String connectionUrl);
	String getUser();
	void setUser(String user);
	String getPasswd();
	void setPasswd(String passwd);
}
