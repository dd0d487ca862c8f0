/*
 * Marks MobileEncoder as a JBoss service that is an Encoder, with no extra attributes.
 */
package com.zentetec.encode.encoders;

import com.zentetec.encode.Encoder;

import org.jboss.system.ServiceMBean;

public interface MobileEncoderMBean extends ServiceMBean, Encoder {
}
