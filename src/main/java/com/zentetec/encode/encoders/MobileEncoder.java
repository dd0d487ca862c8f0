package com.zentetec.encode.encoders;

import com.zentetec.encode.EncodedData;
import com.zentetec.encode.EncoderSupport;

/**
 * Encoder of the term type Mobile, a phone reached by SMS: a message is sent as its own text. Every
 * other command is not supported.
 */
public class MobileEncoder extends EncoderSupport implements MobileEncoderMBean {
	public EncodedData dispatchMsg(String termNum, short flag, String msg) {
		return new EncodedData(0, msg);
	}

	public EncodedData publicMsg(String termNum, String msg) {
		return new EncodedData(0, msg);
	}
}
