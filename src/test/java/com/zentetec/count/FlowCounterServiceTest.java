/*
 * Checks that FlowCounterService writes per-SIM monthly byte totals to Term_Flow_Count in the test
 * database. execute is overridden to run each callback on a new DBAccessService, and
 * updateExecutor is a two-thread pool. Each pass runs the service once and then waits for that
 * pool to drain. The tables are cleaned before and after every test.
 */
package com.zentetec.count;

import static org.junit.Assert.assertEquals;

import com.zentetec.TestDb;
import com.zentetec.dbwrapper.DBAccessCallable;
import com.zentetec.dbwrapper.DBAccessService;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** FlowCounterService writes its counters to Term_Flow_Count through a real DBAccessService. */
public class FlowCounterServiceTest {
	/**
	 * yyyy-MM, the first seven characters of the current timestamp, which is the form stored in
	 * flow_month.
	 */
	private final String month = new java.sql.Timestamp(System.currentTimeMillis()).toString().substring(0, 7);
	private FlowCounterService service;

	@Before
	public void setUp() throws Exception {
		TestDb.configure();
		TestDb.clean();
		service = new FlowCounterService() {
			@Override
			public void execute(DBAccessCallable callable) {
				new DBAccessService().execute(callable);
			}
		};
		service.updateExecutor = Executors.newFixedThreadPool(2);
	}

	@After
	public void tearDown() throws Exception {
		service.updateExecutor.shutdownNow();
		TestDb.clean();
	}

	private String count(String sim, String month) throws Exception {
		return TestDb.one("select flow_count from Term_Flow_Count where sim_num = ? and flow_month = ?", sim, month);
	}

	/** runs a scheduled pass and waits until every queued write is done */
	private void pass() throws Exception {
		// run queues its writes on updateExecutor, and shutdown plus awaitTermination wait for
		// them. Because the executor is shut down, each test can call pass only once.
		service.run();
		service.updateExecutor.shutdown();
		service.updateExecutor.awaitTermination(10, TimeUnit.SECONDS);
	}

	@Test
	public void passWritesEachIdUnderCurrentMonth() throws Exception {
		service.addFlow("13900000001", true, "u1", "10.0.0.1", 100);
		service.addFlow("13900000001", false, "u1", "10.0.0.1", 20);
		service.addFlow("13900000002", true, "u2", "10.0.0.2", 7);
		pass();
		// Bytes in and bytes out add up under one SIM: 100 + 20 = 120.
		assertEquals("120", count("13900000001", month));
		assertEquals("7", count("13900000002", month));
	}

	@Test
	public void monthChangeFlushesOldMonth() throws Exception {
		MonthlyFlowCounter old = new MonthlyFlowCounter();
		old.setMonth("2000-01");
		old.addBytesIn(300);
		// flows is keyed by SIM number, and this puts in a counter for an earlier month directly.
		service.flows.put("13900000003", old);

		// Adding under the current month makes the pass write the old 2000-01 total of 300 and
		// start the current month at 5.
		service.addFlow("13900000003", true, "u3", "10.0.0.3", 5);
		pass();
		assertEquals("300", count("13900000003", "2000-01"));
		assertEquals("5", count("13900000003", month));
	}
}
