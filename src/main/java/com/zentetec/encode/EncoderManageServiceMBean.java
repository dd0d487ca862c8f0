package com.zentetec.encode;

import org.jboss.system.ServiceMBean;

/** Standard MBean interface of EncoderManageService. */
public interface EncoderManageServiceMBean extends ServiceMBean, EncoderQuery {
}
