package com.zentetec.channel.serial;

import org.jboss.system.ServiceMBean;

/** Standard MBean interface of SerialChannelService. */
public interface SerialChannelServiceMBean extends ServiceMBean {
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
	String getPort();
	void setPort(String port);
	int getBaudRate();
	void setBaudRate(int rate);
	String getIsPDU();
	void setIsPDU(String isPDU);
	String getSMSC();
	void setSMSC(String smsc);
	String getSimNum();
	void setSimNum(String simNum);
}
