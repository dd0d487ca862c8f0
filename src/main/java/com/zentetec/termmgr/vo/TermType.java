package com.zentetec.termmgr.vo;

/**
 * 终端类型
 * 
 *
 */
public class TermType {
    /**
     * Both fields are public and start null; nothing here sets them.
     */
    public String termType = null;
    public String commuType = null;
}
