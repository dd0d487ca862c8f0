/*
 * Exposes the flow counter itself plus its settings: the DB store service name, FlowUpdateInternal
 * and the update thread count.
 */
package com.zentetec.count;

import org.jboss.system.ServiceMBean;

/** Standard MBean interface of FlowCounterService. */
public interface FlowCounterServiceMBean extends ServiceMBean, FlowCounter {
	String getDbStoreServiceName();
	void setDbStoreServiceName(String dbStoreServiceName);
	int getFlowUpdateInternal();
	void setFlowUpdateInternal(int flowUpdateInterval);
	int getFlowUpdateThreadNum();
	void setFlowUpdateThreadNum(int flowUpdateThreadNum);
}
