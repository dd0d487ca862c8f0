/*
 * Drains the command pool: each command taken through the service is handed back to it for
 * sending, until interruption or a null from the pool.
 */
package com.zentetec.channel.udp;

import com.zentetec.cmd.EncodedCommand;

/**
 * 发送线程: 从指令池取出指令发往终端, 直到指令池停止.
 */
public class CommandSender implements Runnable {
	private UDPChannelService service;

	public CommandSender(UDPChannelService service) {
		this.service = service;
	}

	public void run() {
		while (!Thread.currentThread().isInterrupted()) {
			EncodedCommand encodedCommand = service.getCmd();
			if (encodedCommand == null)
				return;
			service.internalSendCmd(encodedCommand);
		}
	}
}
