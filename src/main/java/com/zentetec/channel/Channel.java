/*
 * Names the transport channels as string constants: the SMS gateway protocols SGIP, SMPP and CMPP,
 * plus UDP, TCP and serial links.
 */
package com.zentetec.channel;

public interface Channel {

	public static final String SGIP_CHANNEL = "SGIP";
	public static final String UDP_CHANNEL = "UDP";
	public static final String TCP_CHANNEL = "TCP";
	public static final String SMPP_CHANNEL = "SMPP";
	public static final String CMPP_CHANNEL = "CMPP";
	public static final String SERIAL_CHANNEL = "SERIAL";
}
