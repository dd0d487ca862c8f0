/*
 * Declares nothing itself; all behaviour comes from AbstractTermMsgProcessInterceptor.
 */
package com.zentetec.msg.process;

public class TermTraceControlInterceptor extends AbstractTermMsgProcessInterceptor{

}
