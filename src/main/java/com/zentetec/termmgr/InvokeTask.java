package com.zentetec.termmgr;

import java.lang.reflect.Method;

import org.jboss.logging.Logger;

/**
 * Runs one controller call on a command thread, on the delegate that the service gives for the
 * proxy it came through; a failure is logged.
 */
public class InvokeTask implements Runnable {
	private static Logger logger = Logger.getLogger(InvokeTask.class);
	private TermManageService service;
	private Object proxy;
	private Method method;
	private Object[] args;

	public InvokeTask(TermManageService service, Object proxy, Method method, Object[] args) {
		this.service = service;
		this.proxy = proxy;
		this.method = method;
		this.args = args;
	}

	public void run() {
		try {
			method.invoke(service.getInvokerDelegate(proxy), args);
		} catch (Exception e) {
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			logger.error(method.getName() + " failed: " + cause.getMessage(), cause);
		}
	}
}
