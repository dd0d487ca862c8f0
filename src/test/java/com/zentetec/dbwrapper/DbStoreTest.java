/*
 * Runs PersistingInterceptor against the TestDb database fixture. Each test resets the fixture and
 * binds the interceptor to TestDb's service. It then builds a TermMsg and checks both the fields
 * the interceptor fills in and the rows it writes. TestDb.clean removes the written rows after
 * each test.
 */
package com.zentetec.dbwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zentetec.TestDb;
import com.zentetec.msg.TermMsg;
import com.zentetec.msg.process.PersistingInterceptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** term_msg_store_v1_0 through PersistingInterceptor and a real DBAccessService. */
public class DbStoreTest {
	/** Opens storeMessage, which gives the procedure's return code. */
	static class Interceptor extends PersistingInterceptor {
		/**
		 * Exposes the protected storeMessage so a test can read the raw procedure code, which
		 * process turns into its own chain result.
		 */
		int store(TermMsg msg) {
			return storeMessage(msg);
		}
	}

	private final Interceptor interceptor = new Interceptor();

	@Before
	public void setUp() throws Exception {
		TestDb.fixture();
		interceptor.init(TestDb.service());
	}

	@After
	public void tearDown() throws Exception {
		TestDb.clean();
	}

	private static TermMsg msg(String termNum, String gpsTime) {
		TermMsg msg = new TermMsg();
		msg.setTermNum(termNum);
		msg.setGpsTime(gpsTime);
		msg.setSysTime(gpsTime);
		msg.setLongitude(116.5);
		msg.setLatitude(39.75);
		msg.setSpeed(42f);
		msg.setDirection(90);
		msg.setDataType("定位");
		msg.setMsg("ok");
		return msg;
	}

	@Test
	public void storesPositionOfKnownTerminal() throws Exception {
		// Seeds a flow count of 77 for the fixture SIM in the current month, so the interceptor's
		// lookup finds it and flowCount reads "77".
		TestDb.update("insert into Term_Flow_Count values (?, date_format(now(), '%Y-%m'), 77)", TestDb.SIM);
		String time = TestDb.time(5);
		TermMsg msg = msg(TestDb.TERM, time);

		// Zero lets the chain go on, and the message then carries the vehicle, team, company,
		// region and county of the fixture terminal.
		assertEquals(0, interceptor.process(msg));

		assertEquals(TestDb.VEHICLE, msg.getVehicleNum());
		assertEquals("TM9", msg.getVehicleTeamNum());
		assertEquals("Team 9", msg.getVehicleTeamName());
		assertEquals("C9", msg.getVehicleCompanyNum());
		assertEquals("North", msg.getRegionName());
		assertEquals("110101", msg.getCountyNum());
		assertEquals("77", msg.getFlowCount());
		assertEquals("116.5 39.75 " + time, TestDb.one("select concat(LONGITUDE, ' ', LATITUDE, ' ', LASTTIME)"
				+ " from VEHICLE_STATUS where VEHICLE_NUM = ?", TestDb.VEHICLE));
		assertNotNull(TestDb.one("select TEXT from vm_" + TestDb.VEHICLE + " where LOC_DATE = ?", time));
	}

	@Test
	public void unknownTerminalStopsTheChain() throws Exception {
		TermMsg msg = msg("NO-SUCH-TERM", TestDb.time(5));
		assertTrue(interceptor.store(msg) < 0);
		// a negative procedure code makes process return 1, which ends the chain
		assertEquals(1, interceptor.process(msg));
		// The failed store leaves no status row with a time, so the query finds nothing.
		assertEquals(null, TestDb.one("select LASTTIME from VEHICLE_STATUS"));
	}
}
