package com.zentetec.msg.process;

import com.zentetec.msg.TermMsg;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jboss.logging.Logger;

/**
 * Base of the interceptor chain: keeps the service and the next link. process hands the message
 * on and gives the next link's result; a link that returns 1 ends the chain.
 */
public abstract class AbstractTermMsgProcessInterceptor implements TermMsgProcessInterceptor {
	protected Logger logger = Logger.getLogger(getClass());
	protected TermMsgProcessService service = null;
	private TermMsgProcessInterceptor next = null;
	/**
	 * Last message of each terminal, shared by the service's threads.
	 */
	protected Map lastMsgByTerm = Collections.synchronizedMap(new HashMap());

	public void init(TermMsgProcessService service) {
		this.service = service;
	}

	public void setNext(TermMsgProcessInterceptor next) {
		this.next = next;
	}

	public int handleMsg(TermMsg msg) {
		return process(msg);
	}

	public int process(TermMsg msg) {
		if (next == null)
			return 0;
		return next.handleMsg(msg);
	}
}
