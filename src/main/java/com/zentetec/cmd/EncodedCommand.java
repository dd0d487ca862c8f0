/*
 * Serializable record of a command after encoding, with public mutable fields. The full
 * constructor stamps lastTryTime with the current time, while cmdType and trySendCounter start at
 * zero.
 */
package com.zentetec.cmd;

import java.io.Serializable;

import org.apache.commons.lang.builder.ToStringBuilder;

public class EncodedCommand implements Serializable{
	public String termNum;
	public String termType;
	public String cmdDesc = null;
	public String encodedCmdText;
	public int codeType;
	public int cmdType;
	public int trySendCounter;
	public long lastTryTime;
	
	public EncodedCommand(){
		
	}
	/**
	 * Takes terminal type before terminal number, the reverse of Command's constructor.
	 */
	public EncodedCommand(String termType,String termNum,String encoded,String desc,int codeType){
		this.termType = termType;
		this.termNum = termNum;
		this.cmdDesc = desc;
		this.encodedCmdText = encoded;
		this.codeType = codeType;
		this.lastTryTime = System.currentTimeMillis();
	}
	@Override
	public String toString(){
		ToStringBuilder builder = new ToStringBuilder(this);
		builder.append("termNum", termNum);
		builder.append("termType", termType);
		builder.append("cmdText", encodedCmdText);
		builder.append("codeType", codeType);
		return builder.toString();
	}
}
