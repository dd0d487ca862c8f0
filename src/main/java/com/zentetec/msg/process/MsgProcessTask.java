package com.zentetec.msg.process;

import com.zentetec.msg.TermMsg;

import org.jboss.logging.Logger;

/**
 * One of the service's threads: takes each message from the pool and runs the chain, until the
 * service stops (the pool is pulsed and the thread interrupted).
 */
public class MsgProcessTask implements Runnable {
	private static Logger logger = Logger.getLogger(MsgProcessTask.class);
	private TermMsgProcessService service;
	private TermMsgProcessInterceptor firstInterceptor;

	public MsgProcessTask(TermMsgProcessService service, TermMsgProcessInterceptor firstInterceptor) {
		this.service = service;
		this.firstInterceptor = firstInterceptor;
	}

	public void run() {
		while (!Thread.currentThread().isInterrupted()) {
			TermMsg msg;
			try {
				msg = service.getMsg();
			} catch (RuntimeException e) {
				// the pool is pulsed when the service stops
				break;
			}
			if (msg == null)
				break;
			try {
				firstInterceptor.handleMsg(msg);
			} catch (RuntimeException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}
}
