/*
 * Runs PersistingInterceptor2 against the TestDb fixture, with a flow count of 55 seeded for the
 * fixture SIM. It checks the enriched message and the two rows written: the vm_ table row for the
 * GPS time and the VEHICLE_STATUS row.
 */
package com.zentetec.msg.process;

import static org.junit.Assert.assertEquals;

import com.zentetec.TestDb;
import com.zentetec.msg.TermMsg;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** PersistingInterceptor2 stores a position in vm_<vehicle> and moves VEHICLE_STATUS. */
public class PersistingInterceptor2Test {
	@Before
	public void setUp() throws Exception {
		TestDb.fixture();
		TestDb.update("insert into Term_Flow_Count values (?, date_format(now(), '%Y-%m'), 55)", TestDb.SIM);
	}

	@After
	public void tearDown() throws Exception {
		TestDb.clean();
	}

	@Test
	public void storesPositionForKnownTerminal() throws Exception {
		PersistingInterceptor2 interceptor = new PersistingInterceptor2();
		// A plain TermMsgProcessService is enough for init here, and a null next ends the chain
		// after this interceptor.
		interceptor.init(new TermMsgProcessService());
		interceptor.setNext(null);
		String time = TestDb.time(3);
		TermMsg msg = new TermMsg();
		msg.setTermNum(TestDb.TERM);
		msg.setGpsTime(time);
		msg.setSysTime(time);
		msg.setLongitude(116.25);
		msg.setLatitude(39.5);
		msg.setSpeed(30f);
		msg.setDirection(180);
		msg.setDataType("定位");
		msg.setMsg("pos");

		assertEquals(0, interceptor.process(msg));

		assertEquals("Team 9", msg.getVehicleTeamName());
		assertEquals("55", msg.getFlowCount());
		assertEquals("116.25 39.5 定位 pos", TestDb.one("select concat(LONGITUDE, ' ', LATITUDE, ' ', MSGTYPE, ' ', TEXT)"
				+ " from vm_" + TestDb.VEHICLE + " where LOC_DATE = ?", time));
		// The status row takes the message's time and position, with ISONLINE left at 0.
		assertEquals(time + " 116.25 39.5 0", TestDb.one("select concat(LASTTIME, ' ', LONGITUDE, ' ', LATITUDE, ' ', ISONLINE)"
				+ " from VEHICLE_STATUS where VEHICLE_NUM = ?", TestDb.VEHICLE));
	}
}
