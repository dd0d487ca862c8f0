/*
 * Boots the shipped service descriptor once per JVM through ServerStart and shares the resulting
 * MBeanServer with the other tests. After the boot, each failed service whose problem mentions a
 * licence and that is not in the always-checked set is set back to CONFIGURED. It is then created
 * and started again through the service controller, for up to ten rounds. The tests check that
 * boot yields 27 services and that only the always-checked ones stay unstarted, each for a licence
 * reason. They also check that the JMS publisher reaches a TCP topic subscriber when its assembler
 * fills the message and sends nothing when the assembler cancels.
 */
package com.zentetec.boot;

import static org.junit.Assert.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import com.zentetec.jmswrapper.JMSMsgAssemble;
import com.zentetec.msg.process.JMSMsgPublishInterceptor;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.jboss.system.ServiceContext;
import org.junit.Test;

/** Boots the shipped jboss-service.xml through ServerStart and checks which services started. */
public class ServerBootTest {
	/** Services whose licence check always runs; without a licence they fail to create. */
	static final Set<ObjectName> LICENSED = new HashSet<ObjectName>();
	static {
		// These four must stay unstarted with a licence problem in the boot test, and retrySampled
		// never retries them.
		for (String s : new String[] { "zentetec:service=Channel,type=UDP", "zentetec:service=DecodeProcess",
				"zentetec:service=Encode,type=UDP,name=WDAVLS50A", "zentetec:service=RecorderManagement" })
			LICENSED.add(on(s));
	}
	/**
	 * Stays null until the first boot and so also marks whether boot has run; the synchronized
	 * server method guards it.
	 */
	private static List<ObjectName> names;

	/**
	 * Boots once per JVM. The other services check the licence on one creation in 13 (by the clock);
	 * such a sampled failure is retried here, in test code only, as a redeploy would.
	 */
	public static synchronized MBeanServer server() throws Exception {
		if (names == null) {
			List<ObjectName> booted = ServerStart.boot();
			// Each round retries every sampled failure still present. The loop stops when a round
			// finds none or after ten rounds, with a short sleep between rounds.
			for (int round = 0; round < 10 && retrySampled(booted); round++)
				Thread.sleep(3);
			names = booted;
		}
		return ServerStart.getServer();
	}

	private static boolean retrySampled(List<ObjectName> booted) throws Exception {
		boolean any = false;
		for (ObjectName n : booted) {
			ServiceContext ctx = context(n);
			// Skips services that are always licence-checked, that did not fail, or whose failure
			// trace does not mention a licence.
			if (LICENSED.contains(n) || ctx.state != ServiceContext.FAILED || !licence(ctx.problem))
				continue;
			any = true;
			// A failed create or start below is swallowed, and the next round picks the service up
			// again only if its context is FAILED once more.
			ctx.state = ServiceContext.CONFIGURED;
			for (String op : new String[] { "create", "start" }) {
				try {
					ServerStart.getServer().invoke(ServerStart.CONTROLLER, op, new Object[] { n },
							new String[] { ObjectName.class.getName() });
				} catch (Exception e) {
					// failed again; the next round retries
				}
			}
		}
		// True when at least one service was retried this round, which keeps the loop in server
		// going.
		return any;
	}

	static ServiceContext context(ObjectName n) throws Exception {
		return (ServiceContext) ServerStart.getServer().invoke(ServerStart.CONTROLLER, "getServiceContext",
				new Object[] { n }, new String[] { ObjectName.class.getName() });
	}

	/**
	 * Searches the whole printed stack trace, causes included, so a licence error wrapped in
	 * another exception still matches. "icense" matches both "License" and "license", and a null
	 * problem gives false.
	 */
	private static boolean licence(Throwable t) {
		StringWriter w = new StringWriter();
		if (t != null)
			t.printStackTrace(new PrintWriter(w));
		return w.toString().contains("icense");
	}

	static ObjectName on(String s) {
		try {
			return new ObjectName(s);
		} catch (Exception e) {
			throw new IllegalArgumentException(s, e);
		}
	}

	@Test
	public void servicesWithoutAlwaysRunLicenceCheckStart() throws Exception {
		server();
		// boot returns 27 service names for the shipped descriptor, so a change to the descriptor
		// changes this count.
		assertEquals(27, names.size());
		assertTrue(names.containsAll(LICENSED));
		for (ObjectName n : names) {
			ServiceContext ctx = context(n);
			if (LICENSED.contains(n)) {
				// An always-checked service may be in any state except RUNNING, but its recorded
				// problem must be a licence one.
				assertNotEquals(n + " started without a licence", ServiceContext.RUNNING, ctx.state);
				assertTrue(n + " failed for another reason", licence(ctx.problem));
			} else {
				assertEquals(n + " " + ctx.problem, ServiceContext.RUNNING, ctx.state);
			}
		}
	}

	@Test
	public void jmsPublisherReachesTcpSubscribersAndSendsNoCancelledMessage() throws Exception {
		MBeanServer server = server();
		Connection c = new ActiveMQConnectionFactory("tcp://127.0.0.1:61616").createConnection();
		try {
			Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// The consumer exists and the connection is started before anything is published,
			// because a non-durable topic subscriber receives only messages sent after it was
			// created.
			MessageConsumer consumer = s.createConsumer(s.createTopic("zentetec.termmsg"));
			c.start();
			String[] sig = { JMSMsgAssemble.class.getName() };
			// no current message on this thread: the interceptor's assembler cancels
			server.invoke(on("zentetec:service=JMSPublisher"), "publish", new Object[] { new JMSMsgPublishInterceptor() }, sig);
			// An assembler that sets a single string property; the publisher should send the
			// message it fills.
			JMSMsgAssemble filled = m -> {
				try {
					m.setStringProperty("SimNum", "13900000009");
				} catch (JMSException e) {
					throw new IllegalStateException(e);
				}
			};
			server.invoke(on("zentetec:service=JMSPublisher"), "publish", new Object[] { filled }, sig);
			assertEquals("13900000009", consumer.receive(5000).getStringProperty("SimNum"));
			// The short second receive returning null shows that the cancelled publish sent
			// nothing and the filled one was delivered only once.
			assertNull(consumer.receive(500));
		} finally {
			c.close();
		}
	}
}
