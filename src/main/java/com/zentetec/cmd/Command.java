/*
 * Serializable, mutable holder of a command's target terminal number, terminal type and raw
 * command text. The constructor takes them in that order, and each has a getter and setter.
 */
package com.zentetec.cmd;

import java.io.Serializable;

public class Command implements Serializable{
	protected String termNum;
	protected String termType;
	protected String cmdText;
	
	public Command(String termNum,String termType,String cmdText){
		this.termNum = termNum;
		this.termType = termType;
		this.cmdText = cmdText;
	}
	
	public String getCmdText() {
		return cmdText;
	}
	public void setCmdText(String cmdText) {
		this.cmdText = cmdText;
	}
	public String getTermNum() {
		return termNum;
	}
	public void setTermNum(String termNum) {
		this.termNum = termNum;
	}
	public String getTermType() {
		return termType;
	}
	public void setTermType(String termType) {
		this.termType = termType;
	}
}
