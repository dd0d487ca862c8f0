/*
 * Chinese feedback texts kept as interface constants: confirmations that a terminal setting or
 * control command succeeded, then texts for received centre messages and for unrecognised
 * feedback. Because the interface extends Serializable, any class implementing it to reach the
 * constants becomes Serializable too.
 */
package com.zentetec.consts;

import java.io.Serializable;

public interface FeedbackConsts  extends Serializable{
	
	public final static String SMSC_NUM_FEEDBACK = "设置短信中心号成功";
	public final static String CENT_NUM_FEEDBACK = "设置控制中心号成功";
	public final static String RESET_FEEDBACK = "恢复出厂设置成功";
	public final static String LISTEN_IN_FEEDBACK = "监听成功";
	public final static String LOCATE_FEEDBACK = "定位成功";
	public final static String TRACK_FEEDBACK = "按时间间隔跟踪成功";
	public final static String DISABLE_VEHICLE_FEEDBACK = "断电断油路成功";
	public final static String ENABLE_VEHICLE_FEEDBACK = "恢复断电断油路成功";
	public final static String LIMIT_SPEED_FEEDBACK = "设置超速报警速度成功";
	public final static String ALARM_OPTION_FEEDBACK = "设置报警选项成功";
	public final static String ALARM_REGION_FEEDBACK = "设置报警区域成功";
	public final static String PHONE_OPTION_NOLIMIT = "通话无限制设置成功";
	public final static String PHONE_OPTION_FEEDBACK = "通话控制设置成功";
	public final static String PHONE_OPTION_LIMIT = "可与固定号码通话设置成功";
	public final static String PHONE_OPTION_FORBIT = "禁止通话设置成功";
	public final static String PHONE_NUM_FEEDBACK = "设置可通话号码成功";
	public final static String CUSTOM_MSG_FEEDBACK = "定制车台固定短信内容成功";
	public final static String TRACK_LENGTH_FEEDBACK = "按距离间隔跟踪成功";
	
	/**
	 * These three confirm no setting: two mark messages received from the control centre, and one
	 * marks feedback that matched nothing.
	 */
	public final static String PUBLISH_MSG_FEEDBACK = "收到控制中心短信";
	public final static String DISPATCH_FEEDBACK = "收到控制中心调度短信";
	public final static String UNKNOW_FEEDBACK = "未知反馈信息";
	
}
