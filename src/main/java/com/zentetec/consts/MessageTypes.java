/*
 * Names message kinds with Chinese string constants and maps each to a numeric code.
 */
package com.zentetec.consts;

import java.util.HashMap;

public class MessageTypes {
	public static final String POSITIONING = "定位";
	public static final String RESEND = "补发";
	public static final String FEEDBACK = "反馈";
	public static final String SMS = "短信";
	public static final String VIOLATION = "违章";
	public static final String ALARM = "报警";
	public static final String HANDSHAKE = "握手";
	public static final String RECORDER = "记录仪";
	public static final String SYSTEM_MESSAGE = "系统消息";
	
	/**
	 * Holds codes 0 to 6 for positioning through recorder and -1 for system messages; resend has
	 * no code.
	 */
	private static HashMap TYPE_CODES = new HashMap();
	static{
		TYPE_CODES.put(POSITIONING, Integer.valueOf("0"));
		TYPE_CODES.put(FEEDBACK, Integer.valueOf("1"));
		TYPE_CODES.put(SMS, Integer.valueOf("2"));
		TYPE_CODES.put(VIOLATION, Integer.valueOf("3"));
		TYPE_CODES.put(ALARM, Integer.valueOf("4"));
		TYPE_CODES.put(HANDSHAKE, Integer.valueOf("5"));
		TYPE_CODES.put(RECORDER, Integer.valueOf("6"));
		TYPE_CODES.put(SYSTEM_MESSAGE, -1);
	}
	public static int getTypeCode(String type){
		// Unboxes the map value, so a null or unmapped type, e.g. RESEND, throws
		// NullPointerException.
		return (Integer)TYPE_CODES.get(type);
	}
	public static boolean isAlarm(String type){
		// A null type gives false.
		if(ALARM.equalsIgnoreCase(type))
			return true;
		else
			return false;
	}
}
