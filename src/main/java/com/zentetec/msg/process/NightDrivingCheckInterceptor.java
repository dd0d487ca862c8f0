/*
 * Adds nothing to the behaviour inherited from AbstractTermMsgProcessInterceptor.
 */
package com.zentetec.msg.process;

public class NightDrivingCheckInterceptor extends AbstractTermMsgProcessInterceptor {
}
