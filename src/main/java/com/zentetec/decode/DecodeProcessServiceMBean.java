package com.zentetec.decode;

import org.jboss.system.ServiceMBean;

/** Standard MBean interface of DecodeProcessService. */
public interface DecodeProcessServiceMBean extends ServiceMBean, Decoder {
}
