package com.zentetec.channel.udp;

import java.net.InetSocketAddress;

/**
 * 终端连接: 最近一次联系的时间(毫秒)和终端的地址
 */
public class c {
	/** 最近连接时间 */
	public long a;
	/** 终端地址&端口号 */
	public InetSocketAddress if_;
}
