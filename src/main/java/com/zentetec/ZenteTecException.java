/*
 * Checked exception carrying either a message or a wrapped cause.
 */
package com.zentetec;

public class ZenteTecException extends Exception{
	public ZenteTecException(String msg){
		super(msg);
	}
	public ZenteTecException(Throwable cause){
		super(cause);
	}
}
