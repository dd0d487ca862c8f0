package com.zentetec.termmgr;

import com.zentetec.cmd.EncodedCommand;
import com.zentetec.encode.EncodedData;
import com.zentetec.encode.Encoder;
import com.zentetec.termmgr.vo.Term;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls the real encoder; what it encodes with status 0 goes out through the service as commands
 * for the current thread's term, the first one and each one chained on it.
 */
public class EncoderInvocationHandler implements InvocationHandler {
	private Encoder encoder;
	private TermManageService service;

	public EncoderInvocationHandler(Encoder encoder, TermManageService service) {
		this.encoder = encoder;
		this.service = service;
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		Object result;
		try {
			result = method.invoke(encoder, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
		if (result instanceof EncodedData && ((EncodedData) result).getCheck() == 0) {
			Term term = TermManageService.getCurrentThreadTermData();
			for (EncodedData data = (EncodedData) result; data != null; data = data.getAddEncodedData()) {
				service.sendCommand(new EncodedCommand(term.termType, term.termNum, data.getCode(),
						method.getName(), data.getCheck()));
			}
		}
		return result;
	}
}
