/*
 * Management interface for the terminal-management service. It joins the JBoss service lifecycle
 * with terminal control, terminal queries and SIM-change notification. Its attributes name the
 * encoder, command-pool and flow-counter services, map terminal types to connections, and set the
 * command-send thread count.
 */
package com.zentetec.termmgr;

import org.jboss.system.ServiceMBean;

/** Standard MBean interface of TermManageService. */
public interface TermManageServiceMBean extends ServiceMBean, TermController, TermQuery, TermSimChangeNotifier {
	String getEncoderManageServiceName();
	void setEncoderManageServiceName(String encoderManageServiceName);
	String getUdpCmdPoolServiceName();
	void setUdpCmdPoolServiceName(String udpCmdPoolServiceName);
	String getSerialCmdPoolServiceName();
	void setSerialCmdPoolServiceName(String serialCmdPoolServiceName);
	String getTermType2ConnNames();
	void setTermType2ConnNames(String termType2ConnNames);
	String getFlowCounterServiceName();
	void setFlowCounterServiceName(String flowCounterServiceName);
	int getCmdSendThreadNum();
	void setCmdSendThreadNum(int cmdSendThreadNum);
}
