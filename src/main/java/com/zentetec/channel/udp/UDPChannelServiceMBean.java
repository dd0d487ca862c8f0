package com.zentetec.channel.udp;

import org.jboss.system.ServiceMBean;

/** Standard MBean interface of UDPChannelService. */
public interface UDPChannelServiceMBean extends ServiceMBean {
	String getBindAddress();
	void setBindAddress(String bindAddress);
	int getServerBindPort();
	void setServerBindPort(int serverBindPort);
	String getMsgPoolServiceName();
	void setMsgPoolServiceName(String msgPoolServiceName);
	String getCmdPoolServiceName();
	void setCmdPoolServiceName(String cmdPoolServiceName);
	String getDecoderServiceName();
	void setDecoderServiceName(String decoderServiceName);
	String getFlowCounterServiceName();
	void setFlowCounterServiceName(String flowCounterServiceName);
	long getMaxTouchTimeout();
	void setMaxTouchTimeout(long maxTouchTimeout);
	int getReceiveThreadNum();
	void setReceiveThreadNum(int receiveThreadNum);
	int getSendThreadNum();
	void setSendThreadNum(int sendThreadNum);
}
