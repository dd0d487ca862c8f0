/*
 * Deploys command pools, the WDAVLS50A and Mobile encoders, an encoder manager and a flow counter
 * in an MBean server named "jboss". It then wires a TermManageService and a RecorderManageService
 * to them by name and runs their createService by reflection. Commands queued for UDP terminals
 * are read back from udpPool, and nextUdpCommand waits up to five seconds for one. Both services
 * get their License from testLicense through an overridden loadLicense. Log output of
 * RecordControllerDelegate is captured in logged, together with the thread name.
 */
package com.zentetec.termmgr;

import static org.junit.Assert.*;

import com.license.vo.License;
import com.zentetec.TestDb;
import com.zentetec.ZenteTecException;
import com.zentetec.cmd.EncodedCommand;
import com.zentetec.count.FlowCounterService;
import com.zentetec.dbwrapper.DBAccessCallable;
import com.zentetec.dbwrapper.DBAccessService;
import com.zentetec.encode.EncoderManageService;
import com.zentetec.encode.encoders.MobileEncoder;
import com.zentetec.encode.encoders.WDAVLS50AEncoder;
import com.zentetec.objpool.ObjectPoolService;
import com.zentetec.termmgr.vo.Term;
import com.zentetec.termmgr.vo.TermType;
import com.zentetec.util.FormatUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Terminal and recorder management with the real encoder manager, WDAVLS50A and Mobile encoders,
 * command pools and flow counter in a jboss MBean server. The services' licence checks are in
 * force: the test hands them the License value they would have read.
 */
public class TermManageTest {
	static ObjectPoolService udpPool = new ObjectPoolService();
	/**
	 * execute runs each callable on a new DBAccessService rather than a registered one.
	 */
	static FlowCounterService flowCounter = new FlowCounterService() {
		public void execute(DBAccessCallable callable) {
			new DBAccessService().execute(callable);
		}
	};
	static TermManageService terms = new TermManageService() {
		protected License loadLicense() {
			return testLicense();
		}
	};
	static RecorderManageService recorders = new RecorderManageService() {
		protected License loadLicense() {
			return testLicense();
		}
	};
	static List<String> logged = new ArrayList<String>();

	/**
	 * Builds a License with expiresDate 9999-12-31 and macAddr "any" by reflection; any reflection
	 * failure is rethrown as RuntimeException.
	 */
	static License testLicense() {
		try {
			License license = License.class.getDeclaredConstructor().newInstance();
			for (String[] value : new String[][] { { "expiresDate", "9999-12-31" }, { "macAddr", "any" } }) {
				Field field = License.class.getDeclaredField(value[0]);
				field.setAccessible(true);
				field.set(license, value[1]);
			}
			return license;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@BeforeClass
	public static void deploy() throws Exception {
		MBeanServer server = MBeanServerFactory.createMBeanServer("jboss");
		server.registerMBean(udpPool, new ObjectName("zentetec:service=CommandPool,name=UDP"));
		server.registerMBean(new ObjectPoolService(), new ObjectName("zentetec:service=CommandPool,name=SERIAL"));
		server.registerMBean(new WDAVLS50AEncoder(), new ObjectName("zentetec:service=Encode,type=UDP,name=WDAVLS50A"));
		server.registerMBean(new MobileEncoder(), new ObjectName("zentetec:service=Encode,type=SERIAL,name=Mobile"));
		EncoderManageService encoders = new EncoderManageService();
		server.registerMBean(encoders, new ObjectName("zentetec:service=EncoderManage"));
		encoders.scanEncoders();
		server.registerMBean(flowCounter, new ObjectName("zentetec:service=FlowCounter"));
		// updateExecutor is set by hand to a single-thread executor, on which the flow test's
		// write runs.
		Field executor = FlowCounterService.class.getDeclaredField("updateExecutor");
		executor.setAccessible(true);
		executor.set(flowCounter, Executors.newSingleThreadExecutor());
		TestDb.configure();

		// The TermManageService array holds recorders too, which the language allows only because
		// RecorderManageService extends TermManageService.
		for (TermManageService service : new TermManageService[] { terms, recorders }) {
			service.setEncoderManageServiceName("zentetec:service=EncoderManage");
			service.setUdpCmdPoolServiceName("zentetec:service=CommandPool,name=UDP");
			service.setSerialCmdPoolServiceName("zentetec:service=CommandPool,name=SERIAL");
			// Sends WDAVLS50A commands to the UDP pool and Mobile commands to the SERIAL pool.
			service.setTermType2ConnNames("WDAVLS50A=UDP;Mobile=SERIAL");
			service.setFlowCounterServiceName("zentetec:service=FlowCounter");
		}
		server.registerMBean(terms, new ObjectName("zentetec:service=TerminalManagement"));
		server.registerMBean(recorders, new ObjectName("zentetec:service=RecorderManagement"));
		// getDeclaredMethod needs createService declared on each class, so each is looked up on
		// its own type and invoked on its own instance.
		for (Class<?> type : new Class<?>[] { TermManageService.class, RecorderManageService.class }) {
			Method createService = type.getDeclaredMethod("createService");
			createService.setAccessible(true);
			createService.invoke(type == TermManageService.class ? terms : recorders);
		}
		Logger.getLogger(RecordControllerDelegate.class).addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				// Appends come from command threads, so the list is guarded, and the test reads it
				// under the same lock.
				synchronized (logged) {
					logged.add(Thread.currentThread().getName() + " " + event.getMessage());
				}
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		});
	}

	static Term wd50a(String termNum) {
		return new Term("card" + termNum, "WDAVLS50A", termNum);
	}

	static EncodedCommand nextUdpCommand() {
		// Busy-waits with yield for up to five seconds, then fails if the pool is still empty.
		long end = System.currentTimeMillis() + 5000;
		while (udpPool.getSize() == 0 && System.currentTimeMillis() < end)
			Thread.yield();
		assertTrue("a command in the UDP pool", udpPool.getSize() > 0);
		return (EncodedCommand) udpPool.getObj();
	}

	@Test
	public void locateAndTrackQueueEncodedFrames() throws Exception {
		terms.locate(new Term[] { wd50a("13788888881") });
		EncodedCommand locate = nextUdpCommand();
		assertEquals("13788888881", locate.termNum);
		assertEquals("locate", locate.cmdDesc);
		assertTrue(FormatUtil.stringToHex(locate.encodedCmdText).toString().startsWith("40405065"));

		terms.track(new Term[] { wd50a("13788888882") }, 30);
		EncodedCommand track = nextUdpCommand();
		assertEquals("track", track.cmdDesc);
		assertEquals("13788888882", track.termNum);
	}

	@Test
	public void failingTermsEndInZenteTecExceptionAfterTheOthersAreServed() throws Exception {
		try {
			// The NoSuchType term fails, but the WDAVLS50A term after it is still queued, and the
			// exception names the failing card.
			terms.locate(new Term[] { new Term("cardX", "NoSuchType", "1"), wd50a("13788888883") });
			fail();
		} catch (ZenteTecException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("cardX"));
		}
		assertEquals("13788888883", nextUdpCommand().termNum);

		try {
			// reset fails as unsupported (终端不支持) and queues nothing.
			terms.reset(new Term[] { wd50a("13788888884") });
			fail();
		} catch (ZenteTecException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("终端不支持"));
		}
		assertEquals(0, udpPool.getSize());
	}

	@Test
	public void supportTermTypesListsTheDeployedEncoders() {
		List<String> types = new ArrayList<String>();
		for (TermType type : terms.supportTermTypes())
			types.add(type.termType + "/" + type.commuType);
		assertTrue(types.toString(), types.contains("WDAVLS50A/UDP") && types.contains("Mobile/SERIAL"));
	}

	@Test
	public void simChangeWritesTheOldSimsFlowUnderTheNewSim() throws Exception {
		TestDb.exec("delete from Term_Flow_Count where sim_num = '13911112222'");
		// A flow of 100 is added for the old SIM. The notification should write it under the new
		// SIM, and the loop polls the table for up to five seconds.
		flowCounter.addFlow("13900001111", true, "UDP", "WDAVLS50A", 100);
		terms.sendSimChangeNotification("13900001111", "13911112222");
		long end = System.currentTimeMillis() + 5000;
		String count = null;
		while (count == null && System.currentTimeMillis() < end)
			count = TestDb.one("select flow_count from Term_Flow_Count where sim_num = '13911112222'");
		assertEquals("100", count);
	}

	@Test
	public void recorderCallsRunOnTheCommandThreads() throws Exception {
		// getDriverInfo fails for WDAVLS50A without throwing to the caller. The failure is only
		// logged, on a thread named "Command Send Threads-", and becomes the single captured
		// entry.
		recorders.getDriverInfo(new Term[] { wd50a("13788888885") });
		recorders.locate(new Term[] { wd50a("13788888886") });
		assertEquals("13788888886", nextUdpCommand().termNum);
		long end = System.currentTimeMillis() + 5000;
		while (logged.isEmpty() && System.currentTimeMillis() < end)
			Thread.yield();
		synchronized (logged) {
			assertEquals(1, logged.size());
			assertTrue(logged.get(0), logged.get(0).startsWith("Command Send Threads-"));
			assertTrue(logged.get(0), logged.get(0).contains("card13788888885:终端不支持"));
		}
	}
}
