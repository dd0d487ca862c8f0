/*
 * Adds the serial attributes to the common channel ones: port name, baud rate, PDU switch, SMSC
 * and SIM number.
 */
package com.zentetec.channel.serial;

import com.zentetec.channel.ChannelServiceMBean;

/** Standard MBean interface of SerialChannelService. */
public interface SerialChannelServiceMBean extends ChannelServiceMBean {
	String getPort();
	void setPort(String port);
	int getBaudRate();
	void setBaudRate(int rate);
	/**
	 * Kept as a String; SmsSender builds PDU submits only when it equals "y", ignoring case.
	 */
	String getIsPDU();
	void setIsPDU(String isPDU);
	String getSMSC();
	void setSMSC(String smsc);
	String getSimNum();
	void setSimNum(String simNum);
}
