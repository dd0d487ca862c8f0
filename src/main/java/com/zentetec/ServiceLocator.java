/*
 * Base for service lookup: it holds the four shared service references that subclasses fill and
 * exposes one process-wide locator.
 */
package com.zentetec;

import com.zentetec.objpool.ObjectGettable;
import com.zentetec.objpool.ObjectPoolController;
import com.zentetec.termmgr.TermController;
import com.zentetec.termmgr.TermMonitor;
import com.zentetec.termmgr.TermQuery;

import org.jboss.system.Service;

public abstract class ServiceLocator {
	
	protected TermController termController = null;
	protected TermQuery termQuery =null;
	protected ObjectGettable objectGettable = null;
	protected ObjectPoolController objectPoolController = null;
	public TermController getTermController(){
		return termController;
	}
	public TermMonitor getTermMonitor(){
		// Returns the term controller typed as TermMonitor, so both getters give the same object.
		return termController;
	}
	public TermQuery getTermQuery(){
		return termQuery;
	}
	public ObjectGettable getObjectGettable(){
		return objectGettable;
	}
	public ObjectPoolController getObjectPoolController(){
		return  objectPoolController;
	}
	
	public abstract Service lookupService(String jmxName);

	/**
	 * Created eagerly at class load; getInstance always returns this JMX-backed locator.
	 */
	private static ServiceLocator instance = new JmxServiceLocator();
	public static ServiceLocator getInstance(){
		return instance;
	}
	
	
}
