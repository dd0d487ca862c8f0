package com.zentetec.termmgr;

import com.zentetec.ZenteTecException;
import com.zentetec.cmd.Command;
import com.zentetec.termmgr.vo.AlarmOption;
import com.zentetec.termmgr.vo.Term;

/**
 * 终端监控接口
 * 
 */
public interface TermMonitor {
	/**
	 * 单次定位
	 * @param terms 终端数组
	 * @throws ZenteTecException 指令执行异常
	 */
	void locate(Term[] terms) throws ZenteTecException;

	/**
	 * 开始追踪
	 * @param terms 终端数组
	 * @param interval 间隔
	 * @throws ZenteTecException 指令执行异常
	 */
	void track(Term[] terms, int interval) throws ZenteTecException;
	
	/**
	 * 停止追踪
	 * @param terms 终端数组
	 * @throws ZenteTecException 指令执行异常
	 */
	void stopTrack(Term[] terms) throws ZenteTecException;
	
	/**
	 * 车辆监听
	 * @param term 终端
	 * @param phoneNumber 电话号码
	 * @throws ZenteTecException 指令执行异常
	 */
	void listenIn(Term term, String phoneNumber) throws ZenteTecException;
	
	/**
	 * 设置终端报警选项
	 * @param terms 终端数组
	 * @param alarmOption 选项
	 * @throws ZenteTecException 指令执行异常
	 */
	void setAlarmOption(Term[] terms, AlarmOption alarmOption) throws ZenteTecException;
	
	/**
	 * 信息下行
	 * @param terms 终端数组
	 * @param dispatchCommand 类型
	 * @param msg 信息
	 * @throws ZenteTecException 指令执行异常
	 */
	void dispatchMsg(Term[] terms, short[] dispatchCommand, String msg) throws ZenteTecException;
	
	/**
	 * 远程断油电
	 * @param term 终端
	 * @throws ZenteTecException 指令执行异常
	 */
	void disableVehicle(Term term) throws ZenteTecException;
	
	/**
	 * 开启信号
	 * @param term 终端
	 * @throws ZenteTecException 指令执行异常
	 */
	void enableVehicle(Term term) throws ZenteTecException;
	
	/**
	 * Takes one message string shared by every terminal in the array. Unlike dispatchMsg, it
	 * carries no per-message command type array. Failure is reported as ZenteTecException, as for
	 * every other command in this interface.
	 */
	void publicMsg(Term[] terms, String msg) throws ZenteTecException;
	
	/**
	 * execute 可以执行其他命令
	 * @param command Command
	 * @throws ZenteTecException 指令执行异常
	 */
	void execute(Command command) throws ZenteTecException;
}
