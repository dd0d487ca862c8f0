/*
 * Adds recorder commands to the terminal management service. Each RecordController method calls a
 * RecordController proxy whose invoke queues an InvokeTask on the command thread pool inherited
 * from the superclass, so the caller returns at once. createService must run before any command,
 * because the superclass builds that pool before this class creates the proxy and recordDelegate.
 * getInvokerDelegate then picks recordDelegate or the superclass delegate by the invoker's first
 * interface.
 */
package com.zentetec.termmgr;

import com.zentetec.termmgr.vo.Term;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;

public class RecorderManageService extends TermManageService implements RecordController, RecorderManageServiceMBean {
    
	protected RecordController recordController  =null;
	protected RecordController recordDelegate = null;
	
	@Override
	protected void createService() throws Exception { 
		// The superclass call has to come first because it creates cmdExecutor, which invoke
		// submits to. The license load after it runs on every creation, and an exception there
		// aborts creation.
		super.createService();
		//license加载设置
		loadLicense();
		// The proxy implements only RecordController, and its handler is this object, so every
		// call on it lands in invoke below.
		recordController = (RecordController)Proxy.newProxyInstance(RecorderManageService.class.getClassLoader(),
				 new Class[]{RecordController.class}, this);
		recordDelegate = new RecordControllerDelegate(this);
	}
	
	/**
	 * 将调用交给命令线程池异步执行
	 */
	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
		throws Throwable {
		// invoke returns null without waiting, which suits these void methods; the real work
		// happens later on a pool thread.
		log.debug(method.getName());
		cmdExecutor.execute(new InvokeTask(this, proxy, method, args));
		return null;
	}
	
	@Override
	public Object getInvokerDelegate(Object invoker) {
		// Proxies made in this hierarchy implement exactly one interface, so index 0 tells
		// recorder calls apart from TermController calls, which fall through to the superclass
		// delegate.
		if(invoker.getClass().getInterfaces()[0] == RecordController.class)
		   return recordDelegate;
		else
		   return super.getInvokerDelegate(invoker);
	}
	
	/**
	 * Each RecordController method forwards to recordController, so it runs on the command threads.
	 */
	@Override
	public void setOverSpeedLimit(Term[] t, int overspeedLimit, int timeOut) {
		recordController.setOverSpeedLimit(t, overspeedLimit, timeOut);
	}

	@Override
	public void setOverDriveLimit(Term[] t, int driveLimit, int standTime) {
		recordController.setOverDriveLimit(t, driveLimit, standTime);
	}

	@Override
	public void getDriverInfo(Term[] t) throws RemoteException {
		recordController.getDriverInfo(t);
	}

	@Override
	public void getRecordInfo(Term[] t, String recordType)
			throws RemoteException {
		recordController.getRecordInfo(t, recordType);
	}

	@Override
	public void getRecordInfo(Term[] t) throws RemoteException {
		recordController.getRecordInfo(t);
	}

	@Override
	public void getOverDrivingInfo(Term[] t, String startDate, String endDate) {
		recordController.getOverDrivingInfo(t, startDate, endDate);
	}

	@Override
	public void getOverDrivingInfo(Term[] t) throws RemoteException {
		recordController.getOverDrivingInfo(t);
	}

	@Override
	public void getStopInfo(Term[] t) throws RemoteException {
		recordController.getStopInfo(t);
	}

	@Override
	public void getDistance(Term t, String time, String mileage) {
		recordController.getDistance(t, time, mileage);
	}

	@Override
	public void getDistanceAll(Term[] t) {
		recordController.getDistanceAll(t);
	}

	@Override
	public void getProperties(Term[] t) {
		recordController.getProperties(t);
	}

	@Override
	public void getVehicleInfo(Term t) {
		recordController.getVehicleInfo(t);
	}

}
