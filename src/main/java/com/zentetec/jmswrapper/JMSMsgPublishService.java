package com.zentetec.jmswrapper;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.jboss.system.ServiceMBeanSupport;

/**
 * JBoss service that publishes MapMessages, filled by a JMSMsgAssemble, to a JMS topic on an
 * ActiveMQ broker ("vm:(broker:(tcp://...))" runs the broker inside the server and lets
 * subscribers in other processes connect over tcp).
 */
public class JMSMsgPublishService extends ServiceMBeanSupport implements JMSMsgPublishServiceMBean {
	private String brokerUrl = null;
	private String topicName = null;
	private Connection connection = null;
	private Session session = null;
	private MessageProducer producer = null;

	protected void startService() throws Exception {
		log.info(serviceName.getCanonicalName() + " starting");
		connection = new ActiveMQConnectionFactory(brokerUrl).createConnection();
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		producer = session.createProducer(session.createTopic(topicName));
		connection.start();
	}

	protected void stopService() throws Exception {
		log.info(serviceName.getCanonicalName() + " stopping");
		connection.close();
	}

	/**
	 * A JMS session serves one thread at a time, so publishing is serialized. A message that the
	 * assembler left empty (it cancelled) is not sent.
	 */
	public synchronized void publish(JMSMsgAssemble msgAssemble) {
		try {
			MapMessage message = session.createMapMessage();
			msgAssemble.assemblyMsg(message);
			if (message.getPropertyNames().hasMoreElements() || message.getMapNames().hasMoreElements())
				producer.send(message);
		} catch (JMSException e) {
			log.error(e.getMessage(), e);
		}
	}

	public String getBrokerUrl() {
		return brokerUrl;
	}

	public void setBrokerUrl(String brokerUrl) {
		this.brokerUrl = brokerUrl;
	}

	public String getTopicName() {
		return topicName;
	}

	public void setTopicName(String topicName) {
		this.topicName = topicName;
	}
}
