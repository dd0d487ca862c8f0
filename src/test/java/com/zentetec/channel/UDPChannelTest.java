/*
 * Drives UDPChannelService without its licence-checked lifecycle. The private fields that creation
 * and start would fill are set by reflection, and the channel is a loopback DatagramChannel whose
 * peer socket acts as the terminal. The static helpers set and read private fields, poll a pool
 * for its next message, and build a decode router over decoders registered in the MBeanServer
 * whose default domain is "jboss"; SerialChannelTest imports them too. The tests check that a
 * received frame is decoded, counted and pooled, and that text frames are answered. They also
 * check how commands are buffered, sent or dropped, and that starting on a port already bound
 * fails with BindException.
 */
package com.zentetec.channel;

import static org.junit.Assert.*;

import com.license.vo.License;
import com.zentetec.channel.udp.UDPChannelService;
import com.zentetec.channel.udp.PacketReceiver;
import com.zentetec.cmd.EncodedCommand;
import com.zentetec.count.FlowCounterService;
import com.zentetec.decode.DecodeProcessService;
import com.zentetec.decode.DecoderSupport;
import com.zentetec.decode.decoders.WDAVLS50ADecoder;
import com.zentetec.decode.decoders.WDAVLS80BDecoder;
import com.zentetec.msg.TermMsg;
import com.zentetec.objpool.ObjectPoolService;
import com.zentetec.simulators.TermSimulator;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.*;
import java.nio.channels.DatagramChannel;
import java.util.Map;
import javax.management.*;
import org.jboss.system.ServiceMBeanSupport;
import org.junit.*;

/** Begins behind the licence checks: sets what createService/startService would set. */
public class UDPChannelTest {
	/**
	 * Turns off access checks so private members can be read, written or invoked, and returns the
	 * same object so calls can be chained.
	 */
	static <T extends AccessibleObject> T acc(T m) {
		m.setAccessible(true);
		return m;
	}

	static void set(Object o, Class<?> c, String f, Object v) throws Exception {
		acc(c.getDeclaredField(f)).set(o, v);
	}

	static Object get(Object o, Class<?> c, String f) throws Exception {
		return acc(c.getDeclaredField(f)).get(o);
	}

	static TermMsg next(ObjectPoolService pool) throws Exception {
		// Waits up to about five seconds for the pool to hold something, then fails instead of
		// blocking in getObj.
		for (int i = 0; i < 250 && pool.getSize() == 0; i++)
			Thread.sleep(20);
		assertTrue("message pool is empty", pool.getSize() > 0);
		return (TermMsg) pool.getObj();
	}

	static void reg(MBeanServer mbs, DecoderSupport d, String header, String key) throws Exception {
		ObjectName on = new ObjectName("zentetec:service=Decode,type=" + key);
		// Registration is skipped when the name is already taken, because registering twice would
		// throw and every test in both channel classes builds a router in the same server.
		if (!mbs.isRegistered(on)) {
			d.setHeader(header);
			mbs.registerMBean(d, on);
		}
	}

	/** A real decode router; its scanDecoders finds the decoders in the "jboss" MBeanServer. */
	static DecodeProcessService decodeService() throws Exception {
		MBeanServer mbs = null;
		for (MBeanServer s : MBeanServerFactory.findMBeanServer(null))
			if ("jboss".equals(s.getDefaultDomain()))
				mbs = s;
		if (mbs == null)
			mbs = MBeanServerFactory.createMBeanServer("jboss");
		reg(mbs, new WDAVLS50ADecoder(), "@@Pe", "UDP,name=WDAVLS50A");
		reg(mbs, new WDAVLS80BDecoder(), "GPRMC", "SERIAL,name=WDAVLS80B");
		DecodeProcessService d = new DecodeProcessService();
		set(d, DecodeProcessService.class, "license", License.class.getDeclaredConstructor().newInstance());
		// Scanning after registration lets the router find both decoders; the license field was
		// filled by reflection just before.
		d.scanDecoders();
		return d;
	}

	static void wire(ZenteTecChannelSupport s, ObjectPoolService msgs, ObjectPoolService cmds) throws Exception {
		// The fields belong to the common base class, so this works for both the UDP and serial
		// services. One pool serves as gettable, puttable and controller for commands.
		Class<?> c = ZenteTecChannelSupport.class;
		set(s, c, "msgPoolPuttable", msgs);
		set(s, c, "cmdPoolGettable", cmds);
		set(s, c, "cmdPoolPuttable", cmds);
		set(s, c, "cmdPoolController", cmds);
		set(s, c, "decoder", decodeService());
	}

	UDPChannelService service = new UDPChannelService();
	ObjectPoolService msgs = new ObjectPoolService(), cmds = new ObjectPoolService();
	FlowCounterService flows = new FlowCounterService();
	DatagramChannel channel;
	DatagramSocket client;

	@Before
	public void setUp() throws Exception {
		wire(service, msgs, cmds);
		service.setFlowCounter(flows);
		service.setMaxTouchTimeout(60000);
		channel = DatagramChannel.open();
		// A blocking channel bound to an ephemeral loopback port, set in place of the one
		// startService would open.
		channel.configureBlocking(true);
		channel.bind(new InetSocketAddress("127.0.0.1", 0));
		set(service, UDPChannelService.class, "channel", channel);
		client = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		// receive gives up after five seconds with SocketTimeoutException instead of hanging the
		// test.
		client.setSoTimeout(5000);
		// Connecting the client to the channel's address sends its packets there and accepts
		// replies only from it.
		client.connect(channel.getLocalAddress());
	}

	@After
	public void tearDown() throws Exception {
		channel.close();
		client.close();
	}

	String receive() throws Exception {
		DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
		client.receive(p);
		// ISO-8859-1 keeps each byte as one char, so binary replies can be compared as strings.
		return new String(p.getData(), 0, p.getLength(), "ISO-8859-1");
	}

	@Test
	public void receivedFrameIsDecodedCountedPooledAndAcknowledged() throws Exception {
		// The simulator's nested sender class and its members are private, so they are reached by
		// reflection. The asserts expect the number 3788888888L to come out as terminal number
		// 13788888888.
		Class<?> sc = Class.forName("com.zentetec.simulators.TermSimulator$WD50ASender");
		Object sender = acc(sc.getDeclaredConstructor(TermSimulator.class, long.class)).newInstance(new TermSimulator(), 3788888888L);
		Method loc = acc(sc.getDeclaredMethod("getLoc", int.class)), txt = acc(sc.getDeclaredMethod("getMsg"));
		// The receiver thread reads from the injected channel and is expected to end once that
		// channel is closed.
		Thread receiver = new Thread(new PacketReceiver(service));
		receiver.start();

		byte[] frame = (byte[]) loc.invoke(sender, 0);
		client.send(new DatagramPacket(frame, frame.length));
		TermMsg m = next(msgs);
		assertEquals("13788888888", m.getTermNum());
		assertEquals("UDP", m.getConnName());
		assertEquals("WDAVLS50A", m.getTermType());
		assertEquals(39.96223, m.getLatitude(), 1e-4);
		assertTrue(((Map<?, ?>) get(flows, FlowCounterService.class, "flows")).containsKey("13788888888"));

		// position frames (0x11) get no answer; a text frame (0x13) is acknowledged
		frame = (byte[]) txt.invoke(sender);
		client.send(new DatagramPacket(frame, frame.length));
		assertTrue(receive().startsWith("@@Pe"));
		assertEquals("13788888888", next(msgs).getTermNum());
		// Closing the channel ends the receiver's blocking read, so the join can return.
		channel.close();
		receiver.join(5000);
	}

	@Test
	public void commandIsBufferedSentOrDropped() throws Exception {
		String term = "13900000001";
		EncodedCommand ec = new EncodedCommand("WDAVLS50A", term, "CMD-1", "c1", 0);
		// -1 means the terminal has no known address yet. The command stays in cmdsByTerm, and a
		// 系统消息 message is pooled.
		assertEquals(-1, service.internalSendCmd(ec));
		assertTrue(service.cmdsByTerm.get(term).contains(ec));
		TermMsg m = next(msgs);
		assertEquals(term, m.getTermNum());
		assertEquals("系统消息", m.getDataType());

		// the terminal reports: the buffered command goes out
		service.updateConnToken(term, (InetSocketAddress) client.getLocalSocketAddress());
		assertEquals("CMD-1", receive());
		assertTrue(next(msgs).getMsg().contains("指令已发往终端"));

		// 0 means sent at once, since an address is now known.
		assertEquals(0, service.internalSendCmd(new EncodedCommand("WDAVLS50A", term, "CMD-2", "c2", 0)));
		assertEquals("CMD-2", receive());
		next(msgs);

		EncodedCommand tired = new EncodedCommand("WDAVLS50A", term, "CMD-3", "c3", 0);
		// With its try counter at 6, the command is not sent: the result is 1 and a too-many-tries
		// message is pooled.
		tired.trySendCounter = 6;
		assertEquals(1, service.internalSendCmd(tired));
		assertTrue(next(msgs).getMsg().contains("发送超过最大次数"));

		// a send that fails keeps the command buffered
		channel.close();
		EncodedCommand unsent = new EncodedCommand("WDAVLS50A", term, "CMD-4", "c4", 0);
		// With the channel closed the send fails, and the result is -1, the same as when no
		// address is known.
		assertEquals(-1, service.internalSendCmd(unsent));
		assertTrue(service.cmdsByTerm.get(term).contains(unsent));
	}

	@Test
	public void startOnATakenPortFails() throws Exception {
		set(service, ServiceMBeanSupport.class, "serviceName", new ObjectName("zentetec:service=Channel,type=UDP"));
		// The bind port is the one the injected channel already holds, so binding it again must
		// fail.
		service.setBindAddress("127.0.0.1");
		service.setServerBindPort(((InetSocketAddress) channel.getLocalAddress()).getPort());
		Method start = acc(UDPChannelService.class.getDeclaredMethod("startService"));
		Throwable failure = null;
		// a start that met the sampled licence check is tried again
		for (int i = 0; i < 3 && !(failure instanceof BindException); i++)
			try {
				// Up to three attempts are made. The loop stops at the first BindException, and
				// any other cause is overwritten by the next attempt.
				start.invoke(service);
			} catch (InvocationTargetException e) {
				failure = e.getCause();
			}
		assertTrue(String.valueOf(failure), failure instanceof BindException);
	}
}
