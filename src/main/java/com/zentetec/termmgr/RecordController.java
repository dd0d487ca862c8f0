package com.zentetec.termmgr;

import com.zentetec.cmd.Command;
import com.zentetec.termmgr.vo.Term;

import java.rmi.RemoteException;

/**
 * Calls made through RecorderManageService's proxy return before the command runs. Every method
 * returns void, and an exception thrown while the command runs does not reach the caller.
 */
public interface RecordController {
    
	/**
	 * 参数设定命令，对终端进行参数设定
	 * @param t ,终端ID
	 */
	public void setOverSpeedLimit(Term[] t, int overspeedLimit, int timeOut);
	
	/**
	 * 参数设定命令，对终端进行参数设定
	 * @param t ,终端ID
	 */
	public void setOverDriveLimit(Term[] t, int driveLimit, int standTime);
	
	/**
	 * 驾驶员信息提取发送指令,根据终端 ID，下发命令至终端，提取驾驶员信息。
	 * @param t,终端ID
	 */
    public void getDriverInfo(Term[] t) throws RemoteException;
    
    /**
     * 发送记录仪速度提取命令,
     * @param t ,终端ID
     */
    public void getRecordInfo(Term[] t, String recordType) throws RemoteException;
    
    /**
     * 外部数据采集命令,
     * @param t ,终端ID
     */
    public void getRecordInfo(Term[] t) throws RemoteException;
    
    /**
     * 疲劳驾驶及超速报警提取发送指令
     * @param t,终端ID
     */
    public void getOverDrivingInfo(Term[] t, String startDate, String endDate);
    
    /**
     * 下发疲劳驾驶及超速报警提取发送指令
     * @param t,终端ID
     */
    public void getOverDrivingInfo(Term[] t) throws RemoteException;

    /**
     * 停产报警提取发送指令
     * @param t,终端ID
     */
	public void getStopInfo(Term[] t) throws RemoteException;
	
	/**
     * 里程提取发送指令
     * @param t,终端ID
     */
	public void getDistance(Term t, String time, String mileage);
	
	/**
     * 全部里程提取发送指令
     * @param t,终端ID
     */
	public void getDistanceAll(Term[] t);
	
	/**
     * 属性命令发送指令
     * @param t,终端ID
     */
	public void getProperties(Term[] t);
	
	/**
     * 车辆信息获取指令发送
     * @param t,终端ID
     */
	public void getVehicleInfo(Term t);
	
	/**
	 * TermManageService gives this method an empty body, so a subclass that does not override it
	 * does nothing.
	 */
	public void execute(Command cmd);
}
