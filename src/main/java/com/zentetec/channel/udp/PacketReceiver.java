/*
 * Receive loop of the UDP channel. Each datagram becomes a TermMsg that is decoded, counted as
 * traffic, used to refresh the terminal's address when decoding succeeded, answered when the
 * service has a response, and put into the message pool. An IOException ends the loop.
 */
package com.zentetec.channel.udp;

import com.zentetec.msg.TermMsg;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.sql.Timestamp;

import org.jboss.logging.Logger;

/**
 * 接收线程: 每个数据包解码、计流量、刷新终端连接、应答终端并放入消息池.
 */
public class PacketReceiver implements Runnable {
	private static Logger logger = Logger.getLogger(PacketReceiver.class);
	private UDPChannelService service;

	public PacketReceiver(UDPChannelService service) {
		this.service = service;
	}

	public void run() {
		// One 2048-byte buffer per thread, reused; clear and flip frame each packet so limit() is
		// its length.
		ByteBuffer dataBuffer = ByteBuffer.allocate(2048);
		while (!Thread.currentThread().isInterrupted()) {
			try {
				dataBuffer.clear();
				InetSocketAddress remote = service.receivePacket(dataBuffer);
				dataBuffer.flip();
				TermMsg msg = new TermMsg();
				msg.setConnName("UDP");
				// ISO-8859-1 maps each byte to one char, so the raw bytes survive unchanged in the
				// string.
				msg.setRawMsg(new String(dataBuffer.array(), 0, dataBuffer.limit(), "ISO-8859-1"));
				msg.setSysTime(new Timestamp(System.currentTimeMillis()).toString());
				service.decode(msg);
				try {
					service.getFlowCounter().addFlow(msg.getTermNum(), true, "UDP", msg.getTermType(),
							dataBuffer.limit() + 32);
				} catch (UndeclaredThrowableException e) {
					logger.error(e.getCause().getMessage());
				}
				// Only a cleanly decoded message with a terminal number may move that terminal's
				// address to this sender.
				if (!msg.isDecodeError && msg.getTermNum() != null)
					service.updateConnToken(msg.getTermNum(), remote);
				String response = service.getResponse(msg);
				if (response != null)
					service.sendPacket(ByteBuffer.wrap(response.getBytes("ISO-8859-1")), remote);
				service.putTerminalMsg(msg);
			} catch (IOException e) {
				// the channel is closed when the service stops
				logger.info(e.getMessage());
				return;
			}
		}
	}
}
