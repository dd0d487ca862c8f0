package com.zentetec.channel.udp;

import java.net.InetSocketAddress;

/**
 * 终端连接: 最近一次联系的时间(毫秒)和终端的地址
 */
public class TerminalConnection {
	/** 最近连接时间 */
	public long lastTouchTime;
	/** 终端地址&端口号 */
	public InetSocketAddress address;
}
