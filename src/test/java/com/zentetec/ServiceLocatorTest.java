/*
 * Exercises the singleton ServiceLocator inside the JVM that boots the server, checking that each
 * accessor reaches a live service. Term types come from the registered encoders, control calls for
 * unknown types are refused, the publish pool is shared between the MBean and the locator, and
 * lookupService returns a usable service. The server is booted once for the class and shared
 * through ServerBootTest.
 */
package com.zentetec;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.jboss.system.Service;
import org.jboss.system.ServiceMBean;
import org.junit.BeforeClass;
import org.junit.Test;

import com.zentetec.boot.ServerBootTest;
import com.zentetec.objpool.ObjectGettable;
import com.zentetec.termmgr.TermController;
import com.zentetec.termmgr.TermMonitor;
import com.zentetec.termmgr.vo.Term;
import com.zentetec.termmgr.vo.TermType;

/** ServiceLocator against the booted server (shipped descriptor). */
public class ServiceLocatorTest {
	private static MBeanServer server;

	@BeforeClass
	public static void boot() throws Exception {
		server = ServerBootTest.server();
	}

	@Test
	public void termQueryListsEncoderTermTypes() {
		Set<String> types = new HashSet<String>();
		for (TermType t : ServiceLocator.getInstance().getTermQuery().supportTermTypes())
			types.add(t.termType + "/" + t.commuType);
		assertTrue(types.toString(), types.contains("WDAVLS50A/UDP"));
		assertTrue(types.toString(), types.contains("Mobile/SERIAL"));
	}

	@Test
	public void termControllerAndMonitorReachTerminalManagement() throws Exception {
		TermController controller = ServiceLocator.getInstance().getTermController();
		TermMonitor monitor = ServiceLocator.getInstance().getTermMonitor();
		assertNotNull(controller);
		// publicMsg to a Mobile terminal only has to complete without throwing; the locate below
		// is the call whose outcome is checked.
		monitor.publicMsg(new Term[] { new Term("c1", "Mobile", "13800000000") }, "hello");
		try {
			controller.locate(new Term[] { new Term("c2", "NoSuchType", "1") });
			fail("no encoder for NoSuchType, expected ZenteTecException");
		} catch (ZenteTecException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("No encoder for NoSuchType"));
		}
	}

	@Test
	public void publishPoolThroughLocator() throws Exception {
		ObjectName pool = new ObjectName("zentetec:service=MessagePool,name=PublishTermMessagePool,type=SynQueue");
		// reset runs before the put, and the test then expects exactly one pooled object, the one
		// it put.
		ServiceLocator.getInstance().getObjectPoolController().reset();
		// The put goes straight to the MBean by ObjectName while the take goes through the
		// locator, so both must address the same pool for the value to come back.
		server.invoke(pool, "putObj", new Object[] { "msg-1" }, new String[] { Object.class.getName() });
		assertEquals(1, server.getAttribute(pool, "Size"));
		ObjectGettable gettable = ServiceLocator.getInstance().getObjectGettable();
		assertEquals("msg-1", gettable.getObj());
	}

	@Test
	public void lookupServiceGivesAServiceProxy() throws Exception {
		// The lookup key is the service's ObjectName written as a string.
		Service s = ServiceLocator.getInstance().lookupService("zentetec:service=FlowCounter");
		assertNotNull(s);
		s.start(); // already started: the lifecycle call is ignored
		assertEquals(ServiceMBean.STARTED, server.getAttribute(new ObjectName("zentetec:service=FlowCounter"), "State"));
	}
}
