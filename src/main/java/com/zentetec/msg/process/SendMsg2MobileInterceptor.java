/*
 * Forwards alarm and short-message terminal messages as text to mobile numbers listed in the auth
 * table, then passes every message on down the interceptor chain. For each qualifying message both
 * SIM lists are re-queried, the one matching the data type is chosen, and one Mobile Term per
 * number is dispatched through the TermMonitor taken from the service in init. init must run
 * before process, since vehicleMonitor is only assigned there.
 */
package com.zentetec.msg.process;

import com.zentetec.ZenteTecException;
import com.zentetec.dbwrapper.DBConnectionUtil;
import com.zentetec.msg.TermMsg;
import com.zentetec.termmgr.TermMonitor;
import com.zentetec.termmgr.vo.Term;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class SendMsg2MobileInterceptor extends AbstractTermMsgProcessInterceptor {
	private String[] alarmSims = null;
	private String[] smsSims = null;
	private long lastQueryTime = 0;
	private TermMonitor vehicleMonitor = null;
	/**
	 * SimpleDateFormat is not thread-safe, so this shared instance is only used inside a
	 * synchronized block; k gives hours 1 to 24.
	 */
	private SimpleDateFormat timeFormat = new SimpleDateFormat("M月d日k时m分");
	private String alarmSql = 
		"SELECT sim from auth where acceptAlarm = 'Y' and sim is not null ";
	
	private String smsSql = 
		"SELECT sim from auth where acceptMsg = 'Y' and sim is not null ";
	
	/**
	 * vehicleMonitor is whatever the service holds, which is null unless the service was given a
	 * terminal-manage service name.
	 */
	@Override
	public void init(TermMsgProcessService service) {
		super.init(service);
		vehicleMonitor = service.getVehicleMonitor();
	}
	
	/**
	 * Only data types "报警" and "短信" trigger sending; all messages then continue to super.process.
	 */
	@Override
	public int process(TermMsg termMsg) {
		if("报警".equals(termMsg.getDataType()) || "短信".equals(termMsg.getDataType())) {
			int result = sendToMobile(termMsg);
			if(result < 0) {
				return 1;
			}
		}
		
		return super.process(termMsg);
	}
	
	/**
	 * Collects column one of every row, skipping null and empty values, and returns them as an
	 * array; after an SQLException the values read so far are returned, possibly none.
	 * lastQueryTime records when the query ended.
	 */
	private String[] querySims(String sql) {
		String[] sims = null;
		Connection conn = null;
		PreparedStatement statement = null;
		ArrayList<String> simList = new ArrayList<String>();
		ResultSet resultSet = null;
		try {
			conn =  DBConnectionUtil.getConnection();
			statement = conn.prepareStatement(sql);
			resultSet = statement.executeQuery();
			while(resultSet.next()){
				 String sim = resultSet.getString(1);
				 if(sim != null && !sim.equals("")){
					 simList.add(sim);
				 }
			
			 }
			
			resultSet.close();
			statement.close();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if(statement != null){
				try {
					statement.close();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
			}
			if(conn != null){
				try {
					conn.close();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
			}		
		}
		
	
		sims = new String[simList.size()];
		simList.toArray(sims);
		
		
		lastQueryTime = System.currentTimeMillis();
		
		return sims;
	}
	
	private int sendToMobile(TermMsg termMsg) {
		// Both lists are refreshed on every call although only one is used.
		alarmSims = querySims(alarmSql);
		smsSims = querySims(smsSql);
		String[] sims = null;
		if(termMsg.getDataType().equals("报警")) {
			sims = alarmSims;
		} else if(termMsg.getDataType().equals("短信")) {
			sims = smsSims;
		}

		// With no recipients the method returns 1; otherwise it returns 0 after trying every
		// number.
		if(sims != null && sims.length != 0) {
			StringBuffer sb = new StringBuffer();
			// gpsTime must be in the JDBC timestamp form yyyy-mm-dd hh:mm:ss[.f...], or valueOf
			// throws IllegalArgumentException; the text becomes vehicle number, formatted time in
			// parentheses, a comma, then the message.
			Timestamp stamp = Timestamp.valueOf(termMsg.gpsTime);
			sb.append(termMsg.getVehicleNum()).append("(");
			synchronized (timeFormat) {
				sb.append(timeFormat.format(stamp)).append("),");
			}
			sb.append(termMsg.getMsg());
			// A period is added only when missing, so "overspeed" becomes "overspeed." while
			// "done." stays as it is.
			if(!termMsg.getMsg().endsWith(".")) sb.append(".");
			for(int i = 0; i < sims.length; ++i) {
				Term term = new Term();
				term.termType = "Mobile";
				term.termNum = sims[i];
				term.cardNum = sims[i];
				logger.info(sims[i] + ":" + sb.toString());
				try {
					// Each number is dispatched separately; a ZenteTecException for one number is
					// printed and the loop moves on to the next.
					vehicleMonitor.dispatchMsg(new Term[]{term}, new short[]{-1}, sb.toString());
				} catch (ZenteTecException e) {
					e.printStackTrace();
				}
			}
			
		} else {
			return 1;
		}
		
		return 0;
	}
	
	

}
