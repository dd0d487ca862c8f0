package com.zentetec.objpool;

import org.jboss.system.ServiceMBean;

/** Standard MBean interface of ObjectPoolService. */
public interface ObjectPoolServiceMBean extends ServiceMBean, ObjectGettable, ObjectPuttable, ObjectPoolController {
	int getSize();
}
