package com.zentetec.termmgr;

import com.zentetec.ZenteTecException;
import com.zentetec.termmgr.vo.PhoneOption;
import com.zentetec.termmgr.vo.Position;
import com.zentetec.termmgr.vo.Region;
import com.zentetec.termmgr.vo.RegionAlarmOption;
import com.zentetec.termmgr.vo.Term;

/**
 * 
 * 终端控制能力接口
 *
 */
public interface TermController extends TermMonitor {
    /**
     * 设置区域报警参数
     * @param term 终端
     * @param regions 区域数组
     * @param alarmOption RegionAlarmOption
     * @throws ZenteTecException 指令执行异常
     */
	void setAlarmRegion(Term term, Region[] regions, RegionAlarmOption alarmOption) throws ZenteTecException;
	
	/**
	 * 安全围栏
	 * @param term 设备号
	 * @param enable true:开启 false:关闭
	 * @throws ZenteTecException 指令执行异常
	 */
	void regionAlarmEnable(Term term, boolean enable) throws ZenteTecException;
	
	/**
	 * 终端本地功能设置
	 * @param terms 终端
	 * @param phoneOption PhoneOption
	 * @throws ZenteTecException 指令执行异常
	 */
	void setPhoneOption(Term[] terms, PhoneOption phoneOption) throws ZenteTecException;
	
	/**
	 * 设置电话号码本
	 * @param term 终端
	 * @param phoneNumbers 电话代码数组
	 * @throws ZenteTecException 指令执行异常
	 */
	void setPhoneNumber(Term term, String[] phoneNumbers) throws ZenteTecException;
	
	/**
	 * 设置中心号码
	 * @param terms 终端
	 * @param centerNumbers 短信中心号码数组
	 * @throws ZenteTecException 指令执行异常
	 */
	void setCenterNumber(Term[] terms, String[] centerNumbers) throws ZenteTecException;
	
	/**
	 * 设置终端smsc号码
	 * @param terms 终端
	 * @param smscNumber 代码
	 * @throws ZenteTecException 指令执行异常
	 */
	void setTerminalSMSC(Term[] terms, String smscNumber) throws ZenteTecException;
	
	/**
	 * 设置终端smsc号码与中心号码
	 * @param terms 终端
	 * @param smscNumber smsc号码
	 * @param centerNumbers 中心号码
	 * @throws ZenteTecException 指令执行异常
	 */
	void setTerminalSmscNumberAndCenterNumber(Term[] terms, String smscNumber, String[] centerNumbers) throws ZenteTecException;
	
	/**
	 * 设置终端超速
	 * @param terms 终端
	 * @param speed 速度
	 * @throws ZenteTecException 指令执行异常
	 */
	void setSpeedLimit(Term[] terms, short speed) throws ZenteTecException;

	/**
	 * rest回报设置终端的Address数据包
	 * @param terms 终端数组
	 * @throws ZenteTecException 指令执行异常
	 */
	void reset(Term[] terms) throws ZenteTecException;
	
	/**
	 * 设置终端本地功能及短信调向
	 * @param term
	 * @param size
	 * @param msgs
	 * @throws ZenteTecException 指令执行异常
	 */
	void setMsgs(Term term, short size, String[] msgs) throws ZenteTecException;
	 
	/**
	 * 路线设置
	 * @param term
	 * @param size
	 * @param positions
	 * @throws ZenteTecException 指令执行异常
	 */
	void routeAlarmConfig(Term term, int size, Position[] positions) throws ZenteTecException;
	
	/**
	 * 路线报警设置
	 * @param term
	 * @param flag
	 * @throws ZenteTecException 指令执行异常
	 */
	void routeAlarmEnable(Term term, boolean flag) throws ZenteTecException;
	
	/**
	 * 超距报警
	 * @param terms
	 * @param distance
	 * @throws ZenteTecException 指令执行异常
	 */
	void getPositionByDistance(Term[] terms,int distance) throws ZenteTecException;

	/**
	 * 修改IP
	 * @param terms
	 * @param ip
	 * @throws ZenteTecException 指令执行异常
	 */
	void setCenterIP(Term[] terms,String ip) throws ZenteTecException;
	
	/**
	 * 修改端口
	 * @param terms
	 * @param port
	 * @throws ZenteTecException 指令执行异常
	 */
	void setCenterPort(Term[] terms,int port) throws ZenteTecException;
	
	/**
	 * 修改IP和端口
	 * @param terms
	 * @param ip
	 * @param port
	 * @throws ZenteTecException 指令执行异常
	 */
	void setCenterAddr(Term[] terms,String ip, int port) throws ZenteTecException;
	
	/**
	 * 修改APN
	 * @param terms
	 * @param apn
	 * @throws ZenteTecException 指令执行异常
	 */
	void setTermAPN(Term[] terms,String apn) throws ZenteTecException;

	/**
	 * 设置终端id
	 * @param terms
	 * @param number
	 * @throws ZenteTecException 指令执行异常
	 */
	void setTermID(Term[] terms,String number) throws ZenteTecException;

	/**
	 * AD
	 * @param term
	 * @param number
	 * @throws ZenteTecException 指令执行异常
	 */
	void connectionConfirm(Term term,int number) throws ZenteTecException;
}
