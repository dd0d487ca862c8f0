/*
 * Serializable holder of a terminal's card number, type and terminal number as public fields; the
 * no-argument constructor leaves all three null.
 */
package com.zentetec.termmgr.vo;

import java.io.Serializable;

/**
 * 通信terminal
 * 
 *
 */
public class Term implements Serializable {
    public String cardNum = null;
    public String termType = null;
    public String termNum = null;
    
    public Term()
    {    	
    }
    
    public Term(String cardNum, String termType, String termNum)
    {
    	this.cardNum = cardNum;
    	this.termType = termType;
    	this.termNum = termNum;
    }
}
