/*
 * UDP attributes on top of the channel ones: the connection touch timeout and the receive and send
 * thread counts.
 */
package com.zentetec.channel.udp;

import com.zentetec.channel.ChannelServiceMBean;

/** Standard MBean interface of UDPChannelService. */
public interface UDPChannelServiceMBean extends ChannelServiceMBean {
	long getMaxTouchTimeout();
	void setMaxTouchTimeout(long maxTouchTimeout);
	int getReceiveThreadNum();
	void setReceiveThreadNum(int receiveThreadNum);
	int getSendThreadNum();
	void setSendThreadNum(int sendThreadNum);
}
