package com.zentetec.count;

import com.zentetec.dbwrapper.DBAccessCallable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Writes one counter: adds its counted bytes to Term_Flow_Count for the SIM and month, through
 * FlowCounterService.execute. The bytes are taken from the counter when it is handed over, so a
 * month change that is queued before the counter takes the new month is written under the old
 * month.
 */
public class FlowUpdateTask implements Runnable, DBAccessCallable {
	private static final String ADD_FLOW_SQL = "insert into Term_Flow_Count (sim_num, flow_month, flow_count)"
			+ " values (?, ?, ?) on duplicate key update flow_count = flow_count + values(flow_count)";

	private FlowCounterService service;
	private String simNum;
	private String month = null;
	private long bytes = 0;

	public FlowUpdateTask(FlowCounterService service, String id) {
		this.service = service;
		this.simNum = id;
	}

	/** the SIM to count under, in place of the id */
	public void setSimNum(String simNum) {
		this.simNum = simNum;
	}

	/** takes the counted bytes of the counter */
	public void takeCounted(MonthlyFlowCounter flowCounter) {
		synchronized (flowCounter) {
			month = flowCounter.getMonth();
			bytes = flowCounter.takeBytes();
		}
	}

	public void run() {
		service.execute(this);
	}

	public PreparedStatement prepareAndInputOutParamSetting(Connection con) throws Exception {
		PreparedStatement ps = con.prepareStatement(ADD_FLOW_SQL);
		ps.setString(1, simNum);
		ps.setString(2, month);
		ps.setLong(3, bytes);
		return ps;
	}

	public void drawOutputParam(PreparedStatement startStmt, ResultSet rs) throws Exception {
	}
}
