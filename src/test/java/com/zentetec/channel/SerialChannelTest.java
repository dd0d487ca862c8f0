/*
 * Runs SerialChannelService against a socat pseudo-terminal pair. The service opens one end as
 * port COM1, and the test reads and writes the other end as the modem. setUp wires message and
 * command pools, a decode router, and a flow counter whose database executor does nothing. It then
 * connects in PDU mode and waits for the modem setup commands. The tests feed incoming SMS PDUs
 * and check the decoded messages, check that a second service cannot open the held port, and check
 * that a pooled command leaves through AT+CMGS and that the modem's reply clears its pending
 * state.
 */
package com.zentetec.channel;

import static com.zentetec.channel.UDPChannelTest.*;
import static org.junit.Assert.*;

import com.zentetec.channel.serial.SerialChannelService;
import com.zentetec.channel.serial.SmsSender;
import com.zentetec.cmd.EncodedCommand;
import com.zentetec.count.FlowCounterService;
import com.zentetec.dbwrapper.DBAccessExecutor;
import com.zentetec.msg.TermMsg;
import com.zentetec.objpool.ObjectPoolService;
import com.zentetec.util.FormatUtil;
import java.io.*;
import java.nio.file.*;
import java.util.Map;
import java.util.concurrent.Executors;
import org.junit.*;

/** socat pty pair: the service opens t0 via the javax.comm stand-in; the test is the modem on t1. */
public class SerialChannelTest {
	/**
	 * The pty link paths carry the process id, so two test JVMs on one host do not share links.
	 */
	String t0 = "/tmp/ttyT0-" + ProcessHandle.current().pid(), t1 = "/tmp/ttyT1-" + ProcessHandle.current().pid();
	Process socat;
	SerialChannelService service = new SerialChannelService();
	ObjectPoolService msgs = new ObjectPoolService(), cmds = new ObjectPoolService();
	FlowCounterService flows = new FlowCounterService();
	/**
	 * A StringBuffer, because the reader thread appends to it while test code searches it.
	 */
	StringBuffer modemIn = new StringBuffer();
	OutputStream modemOut;

	@Before
	public void setUp() throws Exception {
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + t0, "pty,raw,echo=0,link=" + t1).start();
		// Waits up to about five seconds (100 × 50 ms) for socat to create both links.
		for (int i = 0; i < 100 && !(Files.exists(Paths.get(t0)) && Files.exists(Paths.get(t1))); i++)
			Thread.sleep(50);
		InputStream in = new FileInputStream(t1);
		modemOut = new FileOutputStream(t1);
		// Copies everything the service writes to the port into modemIn until the stream ends. The
		// thread is a daemon, so it never keeps the JVM alive.
		Thread reader = new Thread(() -> {
			try {
				for (int c; (c = in.read()) != -1;)
					modemIn.append((char) c);
			} catch (IOException e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		// The property maps the name COM1 to the t0 link, and setPort below refers to that name.
		System.setProperty("javax.comm.ports", "COM1=" + t0);
		wire(service, msgs, cmds);
		set(flows, FlowCounterService.class, "updateExecutor", Executors.newSingleThreadExecutor());
		set(flows, FlowCounterService.class, "dbAccessExecutor", (DBAccessExecutor) cb -> {});
		set(service, SerialChannelService.class, "flowCounter", flows);
		service.setPort("COM1");
		service.setIsPDU("y");
		service.setSMSC("+8613800100500");
		service.setBaudRate(9600);
		assertTrue(service.connect());
		// AT+CMGF=0 selects PDU mode. Once it has appeared, the SMSC address and new-message
		// indication commands are expected to be already sent.
		await("AT+CMGF=0");
		assertTrue(modemIn.indexOf("AT+CSCA=\"+8613800100500\"\r") >= 0);
		assertTrue(modemIn.indexOf("AT+CNMI=2,2,0,0\r") >= 0);
	}

	@After
	public void tearDown() throws Exception {
		// Pulses the command pool before the service is closed, so a worker blocked in getObj gets
		// an exception instead of waiting.
		cmds.pluse();
		service.close();
		socat.destroy();
	}

	void await(String s) throws Exception {
		// Polls for up to about five seconds (250 × 20 ms), then fails with everything the modem
		// has seen so far.
		for (int i = 0; i < 250 && modemIn.indexOf(s) < 0; i++)
			Thread.sleep(20);
		assertTrue("modem did not see " + s + " in " + modemIn, modemIn.indexOf(s) >= 0);
	}

	void modemSays(String s) throws IOException {
		// ISO-8859-1 writes each char as one byte, so the AT text and the hex PDU reach the port
		// exactly as written.
		modemOut.write(s.getBytes("ISO-8859-1"));
		modemOut.flush();
	}

	Object pending() throws Exception {
		// Reads the service's private pendingCommand by reflection. The tests expect it to be
		// non-null after an SMS is sent and null once the modem answers +CMGS with OK.
		return get(service, SerialChannelService.class, "pendingCommand");
	}

	@Test
	public void smsIsParsedDecodedAndPooled() throws Exception {
		String text = "SAFE,00,GPRMC,060304.653,A,3130.5000,N,12130.0000,E,0.00,,060405,,*0C";
		String hex = FormatUtil.stringToHex(text).toString();
		// SMSC +8613800100500, SMS-DELIVER from +8613800138000, PID 00, DCS 04 (8-bit), timestamp, UDL
		String pdu = "0891683108100005F0" + "240D91" + "683108108300F0" + "0004" + "90218081234500"
				+ String.format("%02X", text.length()) + hex;
		// An unsolicited +CMT line carries the PDU, as the CNMI setting sent in setUp requests.
		modemSays("\r\n+CMT: ,60\r\n" + pdu + "\r\n");
		TermMsg m = next(msgs);
		assertEquals("SERIAL", m.getConnName());
		assertEquals("13800138000", m.getTermNum());
		// The type comes from the decoder whose header matches the text, here the one registered
		// with header GPRMC.
		assertEquals("WDAVLS80B", m.getTermType());
		assertTrue(m.getRawMsg().startsWith("GPRMC,"));
		// 3130.5000 N is 31 degrees 30.5 minutes: 31 + 30.5/60 ≈ 31.5083.
		assertEquals(31.5083, m.getLatitude(), 1e-3);
		assertTrue(((Map<?, ?>) get(flows, FlowCounterService.class, "flows")).containsKey("13800138000"));

		// 7-bit text of 64 characters that starts with the sentence; its last character is the eighth of a group
		modemSays("\r\n+CMT: ,60\r\n0891683108100005F0240D91683108108300F00000902180812345004047A8B43964C16CB0198CE6B2D56630188C1564"
				+ "CD623398AB0683C1584E564C169BC15C30180CC62AB2602E188CC582D96034588DC552C186\r\n");
		m = next(msgs);
		assertEquals("GPRMC,060304.653000,A,3130.5000,N,12130.0000,E,0.00,,060405,,*0C\r\n", m.getRawMsg());
		assertEquals(31.5083, m.getLatitude(), 1e-3);
	}

	@Test
	public void aPortThatIsHeldDoesNotConnect() {
		SerialChannelService second = new SerialChannelService();
		second.setPort("COM1");
		// The service from setUp still holds COM1, so connect returns false rather than throwing.
		assertFalse(second.connect());
	}

	@Test
	public void commandGoesOutAsSmsAndIsClearedByCmgsOk() throws Exception {
		SmsSender worker = new SmsSender(service);
		worker.start();
		// 60 characters: UD 120 octets, 134 after the first octet; the length keeps all three digits
		String text = "0123456789".repeat(6);
		cmds.putObj(new EncodedCommand("Mobile", "13800138000", text, "sms", 0));
		await("\032");
		// Each digit is sent as two octets, four hex digits, so the 60 digits give 120 octets of
		// user data.
		String ud = "0030003100320033003400350036003700380039".repeat(6);
		assertTrue(modemIn.toString(), modemIn.indexOf("AT+CMGS=134\r0001030D91683108108300F0000878" + ud + "\032") >= 0);
		assertNotNull(pending());
		// A +CMGS answer followed by OK completes the send, and pendingCommand must clear within
		// about three seconds.
		modemSays("\r\n+CMGS: 12\r\n\r\nOK\r\n");
		for (int i = 0; i < 150 && pending() != null; i++)
			Thread.sleep(20);
		assertNull(pending());
		// Clearing the buffer means the next await can only match output for the second command,
		// which shows the worker carries on after a completed send.
		modemIn.setLength(0);
		cmds.putObj(new EncodedCommand("Mobile", "13800138000", "again", "sms", 0));
		await("AT+CMGS=");
		// requestStop together with interrupt lets the worker leave a blocking wait, and the join
		// checks that it ends within five seconds.
		worker.requestStop();
		worker.interrupt();
		worker.join(5000);
		assertFalse(worker.isAlive());
	}
}
