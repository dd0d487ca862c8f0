package com.zentetec;

import com.zentetec.dbwrapper.DBConnectionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** Test database: configures DBConnectionUtil, loads fixture rows and runs SQL, values as parameters. */
public final class TestDb {
	public static final String TERM = "T900", VEHICLE = "V900", SIM = "13900000000";

	private TestDb() {
	}

	public static void configure() throws Exception {
		DBConnectionUtil.configure("org.mariadb.jdbc.Driver", "jdbc:mariadb://127.0.0.1:3306/zentetec",
				"zentetec", "zentetec");
	}

	/** A team, a vehicle VEHICLE with an empty vm_ table, its terminal TERM and an auth row. */
	public static void fixture() throws Exception {
		configure();
		clean();
		exec("insert into vehicleTeam values ('TM9','Team 9','C9','North','11','1101','110101')",
				"create table vm_" + VEHICLE + " like vm_template");
		update("insert into VEHICLE_STATUS (VEHICLE_NUM, VEHICLETEAM_NUM) values (?,'TM9')", VEHICLE);
		update("insert into term_conf values (?,?,?,'WDAVLS50A',30)", TERM, VEHICLE, SIM);
		update("insert into auth values ('u9','p9',?,'Y','Y')", SIM);
	}

	public static void clean() throws Exception {
		exec("drop table if exists vm_" + VEHICLE, "delete from vehicleTeam", "delete from VEHICLE_STATUS",
				"delete from term_conf", "delete from auth", "delete from Term_Flow_Count",
				"delete from Commu_VTDR_TiredDriving", "delete from Commu_VTDR_SpeedData",
				"delete from Commu_VTDR_DoubtPnt");
	}

	public static void exec(String... sqls) throws Exception {
		try (Connection c = DBConnectionUtil.getConnection(); Statement s = c.createStatement()) {
			for (String sql : sqls)
				s.execute(sql);
		}
	}

	public static void update(String sql, Object... values) throws Exception {
		try (Connection c = DBConnectionUtil.getConnection(); PreparedStatement s = prepare(c, sql, values)) {
			s.executeUpdate();
		}
	}

	/** The first column of the first row, or null when there is no row. */
	public static String one(String sql, Object... values) throws Exception {
		try (Connection c = DBConnectionUtil.getConnection(); PreparedStatement s = prepare(c, sql, values);
				ResultSet rs = s.executeQuery()) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	private static PreparedStatement prepare(Connection c, String sql, Object... values) throws SQLException {
		PreparedStatement s = c.prepareStatement(sql);
		for (int i = 0; i < values.length; i++)
			s.setObject(i + 1, values[i]);
		return s;
	}

	/** A TermMsgProcessService, never created, whose execute runs on a real DBAccessService. */
	public static com.zentetec.msg.process.TermMsgProcessService service() {
		return new com.zentetec.msg.process.TermMsgProcessService() {
			@Override
			public void execute(com.zentetec.dbwrapper.DBAccessCallable callable) {
				new com.zentetec.dbwrapper.DBAccessService().execute(callable);
			}
		};
	}

	/** A TermMsg-style time, yyyy-mm-dd hh:mm:ss, of now less the given seconds. */
	public static String time(int secondsAgo) {
		return new java.sql.Timestamp((System.currentTimeMillis() / 1000 - secondsAgo) * 1000).toString()
				.substring(0, 19);
	}
}
