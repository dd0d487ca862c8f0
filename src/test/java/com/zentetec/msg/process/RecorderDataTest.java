/*
 * Feeds PersistingWithRecorderDataInterceptor one message per recorder command type, each carrying
 * its record under the addedItems key for that type. It then checks one row in each table. Types
 * 138 and 141 carry a list of records, and 139 carries a single AccidentDoubtData.
 */
package com.zentetec.msg.process;

import static org.junit.Assert.assertEquals;

import com.zentetec.TestDb;
import com.zentetec.msg.AccidentDoubtData;
import com.zentetec.msg.AvgSpeedData;
import com.zentetec.msg.TermMsg;
import com.zentetec.msg.TiredDriving;

import java.sql.Timestamp;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Recorder data of command types 138, 139 and 141 lands in its tables through the procedures. */
public class RecorderDataTest {
	private final PersistingWithRecorderDataInterceptor interceptor = new PersistingWithRecorderDataInterceptor();
	/**
	 * A fixed time, so HAPPEN_TIME and SPEED_TIME can be compared as text.
	 */
	private final Timestamp time = Timestamp.valueOf("2024-05-06 07:08:09");

	@Before
	public void setUp() throws Exception {
		TestDb.fixture();
		interceptor.init(TestDb.service());
	}

	@After
	public void tearDown() throws Exception {
		TestDb.clean();
	}

	/**
	 * The key must match the one the interceptor reads for the command type: tiredItems for 138,
	 * accident for 139, speedItems for 141.
	 */
	private TermMsg msg(int commandType, String key, Object item) {
		TermMsg msg = new TermMsg();
		msg.setTermNum(TestDb.TERM);
		msg.setCommandType(commandType);
		msg.addedItems.put(key, item);
		return msg;
	}

	private static ArrayList<Object> list(Object item) {
		ArrayList<Object> list = new ArrayList<Object>();
		list.add(item);
		return list;
	}

	@Test
	public void storesEachRecordInItsTable() throws Exception {
		TiredDriving tired = new TiredDriving();
		tired.setDriverId(12);
		tired.setDriverLicense("L12");
		tired.setStart("2405060100");
		tired.setEnd("2405060500");
		// Return values are not checked; only the stored rows prove each record was written.
		interceptor.process(msg(138, "tiredItems", list(tired)));

		AccidentDoubtData accident = new AccidentDoubtData();
		accident.setHappenTime(time);
		accident.setSpeeds("1,255,127");
		accident.setBrakes("0,1,1");
		accident.setDriver_Id("D7");
		accident.setDriver_License("L7");
		accident.setValidGps(true);
		accident.setLongitude(116.5);
		accident.setLatitude(39.5);
		interceptor.process(msg(139, "accident", accident));

		AvgSpeedData speed = new AvgSpeedData();
		speed.setTime(time);
		speed.setAvgSpeed(64);
		interceptor.process(msg(141, "speedItems", list(speed)));

		// concat_ws joins the columns with spaces, and T900 is the fixture terminal. Filtering on
		// STORE_TIME shows the procedure stamped the row.
		assertEquals("T900 12 L12 2405060100 2405060500", TestDb.one("select concat_ws(' ', TERM_NUM, DRIVER_ID,"
				+ " DRIVER_LICENSE, START_TIME, END_TIME) from Commu_VTDR_TiredDriving where STORE_TIME is not null"));
		assertEquals("T900 2024-05-06 07:08:09 1,255,127 0,1,1 D7 L7 116.5 39.5", TestDb.one("select concat_ws(' ',"
				+ " TERM_NUM, HAPPEN_TIME, SPEEDS, BRAKES, DRIVER_ID, DRIVER_LICENSE, LONGITUDE, LATITUDE)"
				+ " from Commu_VTDR_DoubtPnt where STORE_TIME is not null"));
		assertEquals("T900 2024-05-06 07:08:09 64", TestDb.one("select concat_ws(' ', TERM_NUM, SPEED_TIME, AVG_SPEED)"
				+ " from Commu_VTDR_SpeedData where STORE_TIME is not null"));
	}
}
