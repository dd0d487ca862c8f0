/*
 * Chinese display names for alarm and fault types, kept as string constants.
 */
package com.zentetec.consts;

public final class AlarmTypes {
	public final static String SPEEDING_ALARM = "超速报警";
	public final static String ENTER_AREA_ALARM = "进入区域报警";
	public final static String LEAVE_AREA_ALARM = "离开区域报警";
	public final static String THEFT_ALARM = "盗警";
	public final static String COLLISION_ALARM = "碰撞报警";
	public final static String POWER_CUT_ALARM = "断电报警";
	public final static String LOW_BATTERY_ALARM = "电池电量低报警";
	public final static String GPS_ANTENNA_ALARM = "GPS天线坏报警";
	public final static String ILLEGAL_MOVE_ALARM = "非法移动报警";
	public final static String RECEIVER_FAULT = "接收机故障";
	public final static String  LCD_FAULT = "LCD故障";
	public final static String OUT_OF_BOUNDS_ALARM = "越界报警";
	public final static String FATIGUE_DRIVING_ALARM = "疲劳驾驶报警";
	public final static String ROUTE_DEVIATION_ALARM = "偏移路线报警";
	
	public final static String SMS_OVERUSE_ALARM = "短信超标告警，接近100条/小时。";
	public final static String HIJACK_ALARM = "劫警";

	/**
	 * Builds a fresh array on each call, so callers may change it freely. It holds 14 names with
	 * hijack first, and leaves out the fatigue-driving and SMS-overuse constants.
	 */
	public static String[] getAlarmNames(){
		String[] alarms = {HIJACK_ALARM,SPEEDING_ALARM,ENTER_AREA_ALARM,LEAVE_AREA_ALARM,THEFT_ALARM,COLLISION_ALARM,
						POWER_CUT_ALARM,LOW_BATTERY_ALARM,GPS_ANTENNA_ALARM,ILLEGAL_MOVE_ALARM,RECEIVER_FAULT,
						LCD_FAULT,OUT_OF_BOUNDS_ALARM,ROUTE_DEVIATION_ALARM};	
		return alarms;
	}
}
