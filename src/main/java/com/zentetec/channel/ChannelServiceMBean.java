/*
 * JMX attributes shared by the channel services: where the channel binds (address and server
 * port), and, as plain strings, the names of the message pool, command pool, decoder and flow
 * counter services it is configured with.
 */
package com.zentetec.channel;

import org.jboss.system.ServiceMBean;

/** Attributes that every channel service has from ZenteTecChannelSupport. */
public interface ChannelServiceMBean extends ServiceMBean {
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
}
