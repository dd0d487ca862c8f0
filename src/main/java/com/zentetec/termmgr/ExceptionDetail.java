/*
 * Serializable holder that pairs a terminal card number with a failure description. Both fields
 * are public and start as null, and they can be filled by the two-argument constructor or by the
 * setters.
 */
package com.zentetec.termmgr;

import java.io.Serializable;

public final class ExceptionDetail implements Serializable{
	public String termCardNum =null;
	public String failureInfo=null;
	public String getFailureInfo() {
		return failureInfo;
	}
	public void setTermCardNum(String termCardNum) {
		this.termCardNum = termCardNum;
	}
	public void setFailureInfo(String failureInfo) {
		this.failureInfo = failureInfo;
	}
	public String getTermCardNum() {
		return termCardNum;
	}
	public ExceptionDetail(){
		
	}
	public ExceptionDetail(String termCardNum,String failureInfo){
		this.termCardNum=termCardNum;
		this.failureInfo=failureInfo;
	}
}
