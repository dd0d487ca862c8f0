/*
 * Publisher contract plus broker URL and topic name; both must be set before start, since
 * startService reads them.
 */
package com.zentetec.jmswrapper;

import org.jboss.system.ServiceMBean;

public interface JMSMsgPublishServiceMBean extends ServiceMBean, JMSMsgPublisher {
	String getBrokerUrl();

	void setBrokerUrl(String brokerUrl);

	String getTopicName();

	void setTopicName(String topicName);
}
