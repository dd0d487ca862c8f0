/*
 * Runs a client in a second JVM that reaches the booted server only through JndiServiceLocator,
 * then checks the client's printed output and the server's state. The test first records the UDP
 * command pool size and publishes one message through the in-JVM publisher. It then starts main as
 * a child process, passing the JRMP address and port as properties. main lists term types, sends
 * one valid and one refused locate, takes the published message, and pulses and then resets the
 * object pool.
 */
package com.zentetec;

import static org.junit.Assert.*;

import com.zentetec.boot.ServerBootTest;
import com.zentetec.msg.TermMsg;
import com.zentetec.msg.process.JVMMessagePublisher;
import com.zentetec.termmgr.vo.Term;
import com.zentetec.termmgr.vo.TermType;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

/**
 * JndiServiceLocator in a second JVM against the booted server (shipped descriptor): the JRMP
 * proxies bound under zentetec/*, whose calls MBeanInterceptor runs on the services.
 */
public class JndiServiceLocatorTest {

	/** The second JVM: prints what it gets through the located references. */
	public static void main(String[] args) throws Exception {
		ServiceLocator locator = new JndiServiceLocator();
		for (TermType t : locator.getTermQuery().supportTermTypes())
			System.out.println("type " + t.termType + "/" + t.commuType);
		// A locate for a supported type adds one command to the UDP pool, and the parent test
		// expects the pool size to grow by exactly that one.
		locator.getTermController().locate(new Term[] { new Term("c1", "WDAVLS50A", "13800000000") });
		try {
			locator.getTermController().locate(new Term[] { new Term("c2", "NoSuchType", "1") });
		} catch (ZenteTecException e) {
			System.out.println("refused " + e.getMessage());
		}
		System.out.println("msg " + ((TermMsg) locator.getObjectGettable().getObj()).getTermNum());
		// After the pulse, the next getObj throws with the text the parent looks for, and reset is
		// called once that has been seen.
		locator.getObjectPoolController().pluse();
		try {
			locator.getObjectGettable().getObj();
		} catch (RuntimeException e) {
			System.out.println("pulsed " + e.getMessage());
		}
		locator.getObjectPoolController().reset();
	}

	@Test
	public void remoteClientUsesTheServerThroughJndi() throws Exception {
		MBeanServer server = ServerBootTest.server();
		ObjectName udpPool = new ObjectName("zentetec:service=CommandPool,name=UDP");
		int commands = (Integer) server.getAttribute(udpPool, "Size");
		TermMsg msg = new TermMsg();
		msg.setTermNum("t9");
		JVMMessagePublisher publisher = new JVMMessagePublisher();
		publisher.init(null);
		publisher.process(msg);

		// The child runs on the same java binary and classpath. Its stderr is merged into stdout,
		// so exceptions appear in the assertion messages.
		Process client = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator
				+ "java", "-cp", System.getProperty("java.class.path"), "-Dzentetec.jrmp.addr=127.0.0.1",
				"-Dzentetec.jrmp.port=1099", getClass().getName()).redirectErrorStream(true).start();
		// waitFor with a timeout returns false if the child is still running after 60 seconds.
		assertTrue(client.waitFor(60, TimeUnit.SECONDS));
		String out = new String(client.getInputStream().readAllBytes());
		assertTrue(out, out.contains("type WDAVLS50A/UDP") && out.contains("type Mobile/SERIAL"));
		assertTrue(out, out.contains("refused c2:No encoder for NoSuchType"));
		assertTrue(out, out.contains("msg t9"));
		assertTrue(out, out.contains("pulsed pluse for thread exit!"));
		assertEquals(0, client.exitValue());
		// Only the valid locate adds a command, because the NoSuchType locate is refused, so the
		// size rises by exactly one.
		assertEquals(commands + 1, server.getAttribute(udpPool, "Size"));
	}
}
