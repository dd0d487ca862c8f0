/*
 * Serializable terminal type and communication type strings, both null until assigned.
 */
package com.zentetec.termmgr.vo;

import java.io.Serializable;

/**
 * 终端类型
 * 
 *
 */
public class TermType implements Serializable {
    public String termType = null;
    public String commuType = null;
}
