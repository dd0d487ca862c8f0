/*
 * Adds to the Decoder contract a header string and the name of a term manage service, both MBean
 * attributes.
 */
package com.zentetec.decode.decoders;

import org.jboss.system.ServiceMBean;
import com.zentetec.decode.Decoder;

/** Standard MBean interface of MobileDecoder. */
public interface MobileDecoderMBean extends ServiceMBean, Decoder {
	String getHeader();
	void setHeader(String header);
	String getTermManageServiceName();
	void setTermManageServiceName(String termManageServiceName);
}
