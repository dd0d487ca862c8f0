package com.zentetec.channel.serial;

import com.zentetec.cmd.EncodedCommand;
import com.zentetec.util.PduCodec;

/**
 * 短信发送线程: 从指令池取出指令, 以短信(AT+CMGS)发往终端号码. 发出的命令记为pendingCommand,
 * 直到串口收到"+CMGS: ... OK"; 收到"ERROR"时由serialEvent重发.
 */
public class SmsSender extends Thread {
	private SerialChannelService service;
	private volatile boolean running = true;

	public SmsSender(SerialChannelService service) {
		super("Serial SMS Sender");
		this.service = service;
	}

	/** 请求线程停止 */
	public void requestStop() {
		running = false;
	}

	public void run() {
		while (running) {
			EncodedCommand ec = service.getCmd();
			if (ec == null)
				return;
			String cmd;
			if (service.getIsPDU().equalsIgnoreCase("y")) {
				cmd = PduCodec.buildUcs2Submit(ec.termNum, ec.encodedCmdText);
			} else {
				cmd = "AT+CMGS=\"" + ec.termNum + "\"\r" + ec.encodedCmdText + '\032';
			}
			synchronized (service.lock) {
				service.pendingCommand = cmd;
				try {
					service.internalSend(cmd);
				} catch (RuntimeException e) {
					// no open port: the command is dropped
					e.printStackTrace();
					service.pendingCommand = null;
				}
				try {
					// serialEvent notifies after every read; it clears pendingCommand on "+CMGS: ... OK"
					while (running && service.pendingCommand != null)
						service.lock.wait();
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
}
