/*
 * Encoder contract plus the DB store service name as a settable MBean attribute.
 */
package com.zentetec.encode.encoders;

import org.jboss.system.ServiceMBean;
import com.zentetec.encode.Encoder;

/** Standard MBean interface of WDAVLS50AEncoder. */
public interface WDAVLS50AEncoderMBean extends ServiceMBean, Encoder {
	String getDbStoreServiceName();
	void setDbStoreServiceName(String dbStoreServiceName);
}
