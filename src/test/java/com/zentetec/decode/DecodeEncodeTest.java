/*
 * Deploys real decoders, encoders and a proxy TermMonitor in an MBean server named "jboss". It
 * then drives raw frames through DecodeProcessService.decode and calls encoders through
 * EncoderManageService. deploy registers every MBean and sets each decoder's Header before
 * scanDecoders and scanEncoders run. Decoded results are checked on the TermMsg itself. Replies
 * that MobileDecoder sends through the monitor land in the replies queue, where tests wait for
 * them with a timeout.
 */
package com.zentetec.decode;

import static org.junit.Assert.*;

import com.license.vo.License;
import com.zentetec.TestDb;
import com.zentetec.decode.decoders.MobileDecoder;
import com.zentetec.decode.decoders.WDAVLS50ADecoder;
import com.zentetec.decode.decoders.WDAVLS80BDecoder;
import com.zentetec.encode.EncodedData;
import com.zentetec.encode.Encoder;
import com.zentetec.encode.EncoderManageService;
import com.zentetec.encode.encoders.MobileEncoder;
import com.zentetec.encode.encoders.WDAVLS50AEncoder;
import com.zentetec.msg.TermMsg;
import com.zentetec.simulators.TermSimulator;
import com.zentetec.termmgr.TermMonitor;
import com.zentetec.termmgr.vo.Term;
import com.zentetec.util.ChecksumUtil;
import com.zentetec.util.FormatUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Timestamp;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The decode router with the deployed decoders, and the encoder manager with the deployed encoders,
 * in a jboss MBean server. The router's always-run licence check is in force: the test begins
 * behind it, handing the router the License value it would have read.
 */
public class DecodeEncodeTest {
	static DecodeProcessService router = new DecodeProcessService();
	static EncoderManageService encoders = new EncoderManageService();
	/**
	 * Capacity 10 bounds the pending replies; add throws IllegalStateException once the queue is
	 * full, so each test polls what it triggers.
	 */
	static BlockingQueue<String> replies = new ArrayBlockingQueue<String>(10);

	@BeforeClass
	public static void deploy() throws Exception {
		MBeanServer server = MBeanServerFactory.createMBeanServer("jboss");
		server.registerMBean(new WDAVLS50ADecoder(), new ObjectName("zentetec:service=Decode,type=UDP,name=WDAVLS50A"));
		server.registerMBean(new WDAVLS80BDecoder(), new ObjectName("zentetec:service=Decode,type=SERIAL,name=WDAVLS80B"));
		MobileDecoder mobile = new MobileDecoder();
		mobile.setTermManageServiceName("test:service=TermMonitor");
		server.registerMBean(mobile, new ObjectName("zentetec:service=Decode,type=SERIAL,name=Mobile"));
		// The Header values are the frame prefixes the tests use: "@@Pe" frames decode as
		// WDAVLS50A, "GPRMC" as WDAVLS80B and "wz" as Mobile.
		server.setAttribute(new ObjectName("zentetec:service=Decode,type=UDP,name=WDAVLS50A"), new javax.management.Attribute("Header", "@@Pe"));
		server.setAttribute(new ObjectName("zentetec:service=Decode,type=SERIAL,name=WDAVLS80B"), new javax.management.Attribute("Header", "GPRMC"));
		server.setAttribute(new ObjectName("zentetec:service=Decode,type=SERIAL,name=Mobile"), new javax.management.Attribute("Header", "wz"));
		// The proxy stands in for the terminal monitor: dispatchMsg records
		// "termType:termNum:text" from the first Term and the third argument, and every other call
		// does nothing and returns null.
		TermMonitor monitor = (TermMonitor) Proxy.newProxyInstance(TermMonitor.class.getClassLoader(),
				new Class[] { TermMonitor.class }, (p, m, a) -> {
					if (m.getName().equals("dispatchMsg"))
						replies.add(((Term[]) a[0])[0].termType + ":" + ((Term[]) a[0])[0].termNum + ":" + a[2]);
					return null;
				});
		// Registered under the same name given to MobileDecoder above, so the decoder reaches this
		// proxy through the MBean server.
		server.registerMBean(new StandardMBean(monitor, TermMonitor.class), new ObjectName("test:service=TermMonitor"));
		server.registerMBean(new WDAVLS50AEncoder(), new ObjectName("zentetec:service=Encode,type=UDP,name=WDAVLS50A"));
		server.registerMBean(new MobileEncoder(), new ObjectName("zentetec:service=Encode,type=SERIAL,name=Mobile"));

		// Writes a freshly constructed License into the router's private license field, the value
		// the router's check would otherwise read.
		Field license = DecodeProcessService.class.getDeclaredField("license");
		license.setAccessible(true);
		license.set(router, License.class.getDeclaredConstructor().newInstance());
		router.scanDecoders();
		encoders.scanEncoders();
		// Database access is configured for the Mobile query test, which reads auth and
		// VEHICLE_STATUS rows.
		TestDb.configure();
	}

	/**
	 * Builds a message as a receiving connection would, with a fixed terminal number, the
	 * connection name and the current system time, and decodes it in place. The decoder overwrites
	 * fields such as termNum and termType.
	 */
	private static TermMsg received(String connName, String raw) {
		TermMsg msg = new TermMsg();
		msg.setTermNum("13900000001");
		msg.setConnName(connName);
		msg.setRawMsg(raw);
		msg.setSysTime(new Timestamp(System.currentTimeMillis()).toString());
		router.decode(msg);
		return msg;
	}

	/**
	 * Calls a private frame builder of TermSimulator's WD50ASender for terminal 3788888881 and
	 * turns its bytes into a string with ISO-8859-1, which maps each byte to one char. With
	 * arguments present the method is looked up with one int parameter, so frame("getLoc", 0)
	 * finds getLoc(int).
	 */
	private static String frame(String name, Object... args) throws Exception {
		TermSimulator.WD50ASender sender = new TermSimulator().new WD50ASender(3788888881L);
		Class<?>[] types = args.length == 0 ? new Class<?>[0] : new Class<?>[] { int.class };
		Method method = TermSimulator.WD50ASender.class.getDeclaredMethod(name, types);
		method.setAccessible(true);
		return new String((byte[]) method.invoke(sender, args), "ISO-8859-1");
	}

	@Test
	public void wdavls50aFramesAreDecodedAndAcknowledged() throws Exception {
		TermMsg position = received("UDP", frame("getLoc", 0));
		assertFalse(position.isDecodeError);
		assertEquals("WDAVLS50A", position.getTermType());
		// The sender was built with 3788888881, and the decoded terminal number reads 13788888881.
		assertEquals("13788888881", position.getTermNum());
		assertEquals("定位", position.getDataType());
		assertEquals(39.9, position.getLatitude(), 0.2);
		assertEquals(116.3, position.getLongitude(), 0.2);
		assertEquals(new Timestamp(System.currentTimeMillis()).toString().substring(0, 10), position.getGpsTime().substring(0, 10));

		// A position frame gets no acknowledgement, while the text frame below does.
		assertNull(router.getResponse(position));

		TermMsg text = received("UDP", frame("getMsg"));
		assertEquals("短信", text.getDataType());
		assertFalse(text.getMsg().isEmpty());
		String ack = router.getResponse(text);
		assertTrue(ack.startsWith("@@Pe") && ack.endsWith("\r\n"));
		// The ack ends with a two-char checksum and CRLF. The body before them is summed as hex
		// bytes, and the sum is converted back to chars to compare with those two.
		String body = ack.substring(0, ack.length() - 4);
		assertEquals(FormatUtil.hexToString(ChecksumUtil.sumHexBytes(FormatUtil.stringToHex(body)).toString()),
				ack.substring(ack.length() - 4, ack.length() - 2));
	}

	@Test
	public void wdavls80bSpeedAlarmAndUnknownHeader() {
		// The time field 060304 and date field 060405 come out as 2005-04-06 14:03:04, eight hours
		// ahead of the sentence's time.
		TermMsg alarm = received("SERIAL", "GPRMC,060304.653,A,3958.0000,N,11619.0000,E,80.00,90,060405,,*0C\r\nSAFE,10");
		assertEquals("WDAVLS80B", alarm.getTermType());
		assertEquals("报警", alarm.getDataType());
		assertEquals("超速报警", alarm.getMsg());
		assertEquals("2005-04-06 14:03:04", alarm.getGpsTime());
		assertTrue(alarm.isValid());
		// a void fix stays invalid; a sentence ended by a bare LF is no sentence, and the alarm stays
		assertFalse(received("SERIAL", "GPRMC,060304.653,V,3958.0000,N,11619.0000,E,0.00,90,060405,,*0C\r\nSAFE,00").isValid());
		TermMsg bareLf = received("SERIAL", "GPRMC,060304.653,A,3958.0000,N,11619.0000,E,80.00,90,060405,,*0C\nSAFE,10");
		assertEquals("超速报警", bareLf.getMsg());
		assertFalse(bareLf.isValid());

		assertTrue(received("UDP", "XXXX unknown frame").isDecodeError);
	}

	@Test
	public void mobileQueryIsAnsweredFromTheDatabase() throws Exception {
		// Cut to whole seconds, to match the LASTTIME column written below.
		String now = new Timestamp(System.currentTimeMillis()).toString().substring(0, 19);
		// Rows left by earlier runs are removed first, since this test does not delete them
		// afterwards.
		TestDb.exec("delete from auth where USERNAME = 'mobileuser'", "delete from VEHICLE_STATUS where VEHICLE_NUM = 'TEST-M1'",
				"insert into auth (USERNAME, PASSWORD) values ('mobileuser', 'secret')");
		TestDb.update("insert into VEHICLE_STATUS (VEHICLE_NUM, LASTTIME, LONGITUDE, LATITUDE) values ('TEST-M1', ?, 116.3158, 39.9622)", now);
		received("SERIAL", "wz,TEST-M1,mobileuser,secret#");
		// The reply comes through the monitor proxy; poll waits up to ten seconds and gives null
		// if none arrives.
		String reply = replies.poll(10, TimeUnit.SECONDS);
		assertTrue(reply, reply.startsWith("Mobile:13900000001:") && reply.contains("TEST-M1(") && reply.contains("E116.3158,N39.9622"));

		received("SERIAL", "wz,TEST-M1,mobileuser,wrong#");
		assertTrue(replies.poll(10, TimeUnit.SECONDS).endsWith("用户名或密码错误!"));
		received("SERIAL", "wz,TEST-M1");
		assertTrue(replies.poll(10, TimeUnit.SECONDS).contains("格式错误"));

		// a vehicle whose status row has a position but no time yet
		TestDb.exec("delete from VEHICLE_STATUS where VEHICLE_NUM = 'TEST-M2'",
				"insert into VEHICLE_STATUS (VEHICLE_NUM, LONGITUDE, LATITUDE) values ('TEST-M2', 116.3158, 39.9622)");
		received("SERIAL", "wz,TEST-M2,mobileuser,secret#");
		reply = replies.poll(10, TimeUnit.SECONDS);
		// With no LASTTIME the reply shows 未知 where the time would be.
		assertTrue(reply, reply.contains("TEST-M2(未知)"));
	}

	@Test
	public void encodersOfTermTypes() throws Exception {
		Encoder wd50a = encoders.getEncoder("WDAVLS50A");
		EncodedData locate = wd50a.locate("3788888881");
		assertEquals(0, locate.getCheck());
		// the terminal number is always four bytes
		assertEquals(locate.getCode().length(), wd50a.locate("15912345678").getCode().length());
		assertEquals(locate.getCode().length(), wd50a.locate("10000000001").getCode().length());
		// 40405065 is the hex of "@@Pe", the same header the WDAVLS50A decoder is given.
		assertTrue(FormatUtil.stringToHex(locate.getCode()).toString().startsWith("40405065"));
		assertEquals(0, wd50a.track("3788888881", 300).getCheck());
		assertTrue(FormatUtil.stringToHex(wd50a.setSpeedLimit("3788888881", (short) 80).getCode()).toString().startsWith("40405065"));
		assertEquals(1, wd50a.reset("3788888881").getCheck());
		String phones = FormatUtil.stringToHex(wd50a.setPhoneNumber("3788888881", new String[] { "13900001111" }).getCode()).toString();
		// The phone number must appear as its ASCII in hex, between a 0x55 byte and a 0x0d byte.
		assertTrue(phones, phones.contains("55" + FormatUtil.stringToHex("13900001111") + "0d"));

		Encoder mobile = encoders.getEncoder("Mobile");
		// The Mobile encoder passes the text through unchanged as the code.
		assertEquals("hello", mobile.dispatchMsg("13900000001", (short) -1, "hello").getCode());
		assertEquals(1, mobile.locate("13900000001").getCheck());
	}
}
