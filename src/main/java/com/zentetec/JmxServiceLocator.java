/*
 * Hands out JMX MBean proxies for terminal management and the message pool. Each proxy is created
 * on first request through MBeanProxyExt against a fixed object name and cached in the fields
 * inherited from ServiceLocator. The term controller, monitor and query all point at the
 * terminal-management MBean, while the pool controller and object getter share the pool MBean.
 */
package com.zentetec;

import com.zentetec.objpool.ObjectGettable;
import com.zentetec.objpool.ObjectPoolController;
import com.zentetec.termmgr.TermController;
import com.zentetec.termmgr.TermMonitor;
import com.zentetec.termmgr.TermQuery;

import javax.management.MalformedObjectNameException;

import org.jboss.mx.util.MBeanProxyExt;
import org.jboss.system.Service;

public class JmxServiceLocator extends ServiceLocator{
	private static final String TERM_MGMT_OBJECT_NAME = "zentetec:service=TerminalManagement";
	private static final String POOL_OBJECT_NAME = "zentetec:service=MessagePool,name=PublishTermMessagePool,type=SynQueue";
	
	@Override
	public TermController getTermController(){
		try {
			// If proxy creation fails, the field stays null, so this returns null and the next
			// call tries again.
			if(termController == null)
				termController = (TermController) MBeanProxyExt.create(TermController.class,TERM_MGMT_OBJECT_NAME);
		} catch (MalformedObjectNameException e) {
			e.printStackTrace();
		}
		return termController;
	}
	@Override
	public TermMonitor getTermMonitor(){
		try {
			// Fills the termController field, so a later getTermController returns this same
			// proxy, and the reverse; the proxy is returned typed as TermMonitor.
			if(termController == null)
				termController = (TermController) MBeanProxyExt.create(TermController.class,TERM_MGMT_OBJECT_NAME);
		} catch (MalformedObjectNameException e) {
			e.printStackTrace();
		}
		return termController;
	}
	@Override
	public ObjectGettable getObjectGettable(){
		try {
			if(objectGettable == null)
				objectGettable = (ObjectGettable) MBeanProxyExt.create(ObjectGettable.class,POOL_OBJECT_NAME);
		} catch (MalformedObjectNameException e) {
			e.printStackTrace();
		}
		return objectGettable;
	}
	@Override
	public ObjectPoolController getObjectPoolController(){
		try {
			if( objectPoolController == null)
				objectPoolController = (ObjectPoolController) MBeanProxyExt.create(ObjectPoolController.class,POOL_OBJECT_NAME);
		} catch (MalformedObjectNameException e) {
			e.printStackTrace();
		}
		return  objectPoolController;
	}
	@Override
	public Service lookupService(String jmxName){
		try {
			// Unlike the getters, this builds a new proxy on every call and caches nothing; a
			// malformed name prints the trace and yields null.
			return (Service) MBeanProxyExt.create(Service.class,jmxName);
		} catch (MalformedObjectNameException e) {
			e.printStackTrace();
		}
		return null;
	}
	@Override
	public TermQuery getTermQuery(){
		try {
			if(termQuery == null)
				termQuery = (TermQuery) MBeanProxyExt.create(TermQuery.class,TERM_MGMT_OBJECT_NAME);
		} catch (MalformedObjectNameException e) {
			e.printStackTrace();
		}
		return termQuery;
	}
}
