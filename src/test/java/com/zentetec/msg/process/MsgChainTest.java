/*
 * Builds TermMsgProcessService interceptor chains by hand and checks three things: what each chain
 * returns, what reaches an in-memory ActiveMQ topic and what lands in the publish pool. up
 * registers the publish pool under POOL, opens a consumer on the topic and starts the JMS
 * publisher. Before each test, fields drains the consumer and the pool and writes the service's
 * private fields by reflection. A chain returns 0 when the message passes every interceptor and 1
 * when one stops it. The anonymous TermMonitor records dispatchMsg calls in sent and ignores every
 * other call.
 */
package com.zentetec.msg.process;

import static org.junit.Assert.*;

import com.zentetec.cmd.Command;
import com.zentetec.TestDb;
import com.zentetec.jmswrapper.JMSMsgPublishService;
import com.zentetec.msg.TermMsg;
import com.zentetec.objpool.ObjectPoolService;
import com.zentetec.termmgr.TermMonitor;
import com.zentetec.termmgr.vo.AlarmOption;
import com.zentetec.termmgr.vo.Term;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import javax.jms.*;
import javax.management.*;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.jboss.system.ServiceMBeanSupport;
import org.junit.*;

/** TermMsgProcessService chain, with fields set as createService sets them after its check. */
public class MsgChainTest {
	static final Class<?> S = TermMsgProcessService.class;
	/**
	 * SimpleDateFormat is not thread-safe; here it is only used from the test thread.
	 */
	static final SimpleDateFormat F = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * The vm transport starts an embedded broker, without persistence or JMX, that the consumer
	 * and the publisher share.
	 */
	static final String URL = "vm://chain?broker.persistent=false&broker.useJmx=false";
	static final String POOL = "zentetec:service=MessagePool,name=PublishTermMessagePool,type=SynQueue";
	static ObjectPoolService publishPool = new ObjectPoolService();
	static JMSMsgPublishService publisher = new JMSMsgPublishService();
	static javax.jms.Connection jms;
	static MessageConsumer consumer;
	TermMsgProcessService service = new TermMsgProcessService();
	ObjectPoolService msgPool = new ObjectPoolService();
	List<String> sent = new ArrayList<String>();
	TermMonitor monitor = new TermMonitor() {
		public void dispatchMsg(Term[] t, short[] c, String m) { sent.add(t[0].termType + "|" + t[0].termNum + "|" + m); }
		public void locate(Term[] t) {} public void track(Term[] t, int i) {} public void stopTrack(Term[] t) {}
		public void listenIn(Term t, String p) {} public void setAlarmOption(Term[] t, AlarmOption o) {}
		public void disableVehicle(Term t) {} public void enableVehicle(Term t) {}
		public void publicMsg(Term[] t, String m) {} public void execute(Command c) {}
	};

	@BeforeClass
	public static void up() throws Exception {
		MBeanServer server = MBeanServerFactory.createMBeanServer("jboss");
		server.registerMBean(publishPool, new ObjectName(POOL));
		jms = new ActiveMQConnectionFactory(URL).createConnection();
		Session s = jms.createSession(false, Session.AUTO_ACKNOWLEDGE);
		consumer = s.createConsumer(s.createTopic("zentetec.chain"));
		jms.start();
		publisher.setBrokerUrl(URL);
		publisher.setTopicName("zentetec.chain");
		set(ServiceMBeanSupport.class, publisher, "serviceName", new ObjectName("zentetec:service=JMSPublish"));
		publisher.start();
	}

	@AfterClass
	public static void down() throws Exception {
		publisher.stop();
		jms.close();
	}

	@Before
	public void fields() throws Exception {
		while (consumer.receiveNoWait() != null) ;
		while (publishPool.getSize() > 0) publishPool.getObj();
		set(ServiceMBeanSupport.class, service, "serviceName", new ObjectName("zentetec:service=TermMsgProcess"));
		set(S, service, "msgPool", msgPool);
		set(S, service, "poolController", msgPool);
		set(S, service, "msgPublisher", publisher);
		set(S, service, "vehicleMonitor", monitor);
	}

	static void set(Class<?> c, Object o, String f, Object v) throws Exception {
		Field fd = c.getDeclaredField(f);
		fd.setAccessible(true);
		fd.set(o, v);
	}

	/**
	 * Invokes a private no-argument method of the service, such as startService or stopService.
	 */
	void call(String name) throws Exception {
		Method m = S.getDeclaredMethod(name);
		m.setAccessible(true);
		m.invoke(service);
	}

	/** createService's loop: last first, setNext before init. */
	TermMsgProcessInterceptor chain(AbstractTermMsgProcessInterceptor... ics) throws Exception {
		// Built from the end: for A, B, C, C is initialised first, then B gets next C, then A gets
		// next B, and A becomes firstInterceptor.
		TermMsgProcessInterceptor first = null;
		for (int i = ics.length - 1; i >= 0; --i) {
			if (first != null) ics[i].setNext(first);
			ics[i].init(service);
			first = ics[i];
		}
		set(S, service, "firstInterceptor", first);
		return first;
	}

	TermMsgProcessInterceptor publishChain() throws Exception {
		return chain(new MsgCheckInterceptor(), new JMSMsgPublishInterceptor(), new JVMMessagePublisher());
	}

	/**
	 * Every gpsTime in one test is an offset from this instant, so equal offsets give equal times.
	 */
	final long now = System.currentTimeMillis(); // one time base per test

	TermMsg msg(String type, String sim, long offsetMs) {
		TermMsg m = new TermMsg();
		m.dataType = type;
		m.termNum = sim;
		m.vehicleNum = "V" + sim;
		m.sysTime = F.format(new Date());
		// Six minutes either way is rejected, while one and two minutes back are accepted.
		m.gpsTime = F.format(new Date(now + offsetMs));
		m.longitude = 113.123456789;
		m.latitude = 23.5;
		m.msg = "超速报警";
		return m;
	}

	@Test
	public void positionIsPublishedToTopicAndPool() throws Exception {
		TermMsg m = msg("定位", "13900000001", 0);
		assertEquals(0, publishChain().handleMsg(m));
		MapMessage mm = (MapMessage) consumer.receive(5000);
		assertNotNull(mm);
		assertEquals("V13900000001", mm.getStringProperty("VehicleNum"));
		assertEquals("13900000001", mm.getStringProperty("SimNum"));
		assertEquals("定位", mm.getStringProperty("MsgType"));
		assertEquals(m.gpsTime, mm.getString("GpsTime"));
		// 113.123456789 arrives as 113.1234567, cut to seven decimals rather than rounded to
		// 113.1234568.
		assertEquals(113.1234567, mm.getDouble("Longitude"), 1e-9);
		assertEquals(1, publishPool.getSize());
		assertSame(m, publishPool.getObj());
	}

	@Test
	public void handshakeStaleTimeAndPeccancyEndTheChain() throws Exception {
		TermMsgProcessInterceptor first = publishChain();
		assertEquals(1, first.handleMsg(msg("握手", "13900000002", 0)));
		assertEquals(1, first.handleMsg(msg("定位", "13900000002", -6 * 60000)));
		assertEquals(1, first.handleMsg(msg("定位", "13900000002", 6 * 60000)));
		// PeccancyCheckInterceptor stops even a fresh position of this SIM.
		first = chain(new MsgCheckInterceptor(), new PeccancyCheckInterceptor(), new JMSMsgPublishInterceptor(), new JVMMessagePublisher());
		assertEquals(1, first.handleMsg(msg("定位", "13900000002", 0)));
		assertNull(consumer.receive(500));
		assertEquals(0, publishPool.getSize());
	}

	@Test
	public void sameTimeIsDroppedOlderIsDelayedAndNotPublished() throws Exception {
		TermMsgProcessInterceptor first = publishChain();
		assertEquals(0, first.handleMsg(msg("定位", "13900000003", -60000)));
		assertNotNull(consumer.receive(5000));
		// The same GPS time again returns 1. An older time returns 0 but is marked delayed and
		// only reaches the pool, so the pool holds two messages and the topic gets nothing more.
		assertEquals(1, first.handleMsg(msg("定位", "13900000003", -60000)));
		TermMsg older = msg("定位", "13900000003", -120000);
		assertEquals(0, first.handleMsg(older));
		assertTrue(older.isDelayed);
		assertNull(consumer.receive(500));
		assertEquals(2, publishPool.getSize());
	}

	@Test
	public void alarmGoesToAlarmSimsAsMobileTerms() throws Exception {
		TestDb.configure();
		// The backslash makes the underscore literal in LIKE, so only mct_ users are removed.
		TestDb.exec("DELETE FROM auth WHERE USERNAME LIKE 'mct\\_%'");
		TestDb.update("INSERT INTO auth (USERNAME,PASSWORD,sim,acceptAlarm,acceptMsg) VALUES (?,'p',?,'Y','N'),(?,'p',?,'N','Y')",
				"mct_a", "13911110001", "mct_b", "13911110002");
		try {
			TermMsg m = msg("报警", "13900000004", 0);
			assertEquals(0, chain(new MsgCheckInterceptor(), new SendMsg2MobileInterceptor()).handleMsg(m));
			// k is the hour as 1 to 24, so a midnight GPS time prints as 24.
			String text = "V13900000004(" + new SimpleDateFormat("M月d日k时m分").format(F.parse(m.gpsTime)) + "),超速报警.";
			assertTrue(sent.toString(), sent.contains("Mobile|13911110001|" + text));
			assertFalse(sent.toString(), sent.toString().contains("13911110002"));
		} finally {
			TestDb.exec("DELETE FROM auth WHERE USERNAME LIKE 'mct\\_%'");
		}
	}

	@Test
	public void processTasksTakeFromPoolUntilStopped() throws Exception {
		service.setTermMsgProcessThreadNum(2);
		Field tf = S.getDeclaredField("threadFactory");
		tf.setAccessible(true); // as createService builds the executor
		ExecutorService ex = Executors.newFixedThreadPool(2, (ThreadFactory) tf.get(service));
		set(S, service, "executor", ex);
		publishChain();
		// The pool is pulsed before start; the test expects startService to reset it so its tasks
		// can take from it.
		msgPool.pluse(); // startService must reset the pool
		call("startService");
		try {
			TermMsg m = msg("定位", "13900000005", 0);
			msgPool.putObj(m);
			Message got = consumer.receive(5000);
			assertNotNull(got);
			assertEquals("13900000005", got.getStringProperty("SimNum"));
			for (int i = 0; i < 50 && publishPool.getSize() == 0; i++) Thread.sleep(100);
			assertSame(m, publishPool.getObj());
			call("stopService");
			Thread.sleep(500);
			msgPool.reset();
			// After stopService and a pause, a new message must stay in the pool: size 1 and an
			// empty topic show no task took it.
			msgPool.putObj(msg("定位", "13900000005", 1000));
			Thread.sleep(500);
			assertEquals("no task takes after stopService", 1, msgPool.getSize());
			assertNull(consumer.receive(200));
		} finally {
			ex.shutdownNow();
		}
	}
}
