/*
 * Works as a DBAccessCallable: prepareAndInputOutParamSetting binds the term number into the
 * select, and drawOutputParam reads the interval from the result.
 */
package com.zentetec.encode.encoders;

import com.zentetec.dbwrapper.DBAccessCallable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Reads a terminal's track interval in seconds from term_conf; getTrackInterval() gives it, 0 when none.
 */
public class TrackIntervalQuery implements DBAccessCallable {
	private static final String TRACK_INTERVAL_SQL = "select TRACK_INTERVAL from term_conf where TERM_NUM = ?";
	private String termNum;
	/**
	 * Stays 0 on a null or empty result, so 0 also stands for no row.
	 */
	private int trackInterval = 0;

	public TrackIntervalQuery(String termNum) {
		this.termNum = termNum;
	}

	public int getTrackInterval() {
		return trackInterval;
	}

	public PreparedStatement prepareAndInputOutParamSetting(Connection con) throws Exception {
		PreparedStatement ps = con.prepareStatement(TRACK_INTERVAL_SQL);
		ps.setString(1, termNum);
		return ps;
	}

	public void drawOutputParam(PreparedStatement startStmt, ResultSet rs) throws Exception {
		// Only the first row is read; any further rows for the same TERM_NUM are ignored.
		if (rs != null && rs.next())
			trackInterval = rs.getInt(1);
	}
}
