/*
 * Decoder contract plus one settable MBean attribute, the header string.
 */
package com.zentetec.decode.decoders;

import org.jboss.system.ServiceMBean;
import com.zentetec.decode.Decoder;

/** Standard MBean interface of WDAVLS50ADecoder. */
public interface WDAVLS50ADecoderMBean extends ServiceMBean, Decoder {
	String getHeader();
	void setHeader(String header);
}
