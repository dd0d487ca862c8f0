/*
 * Routes terminal messages by command type to database stored procedures: fatigue-driving and
 * average-speed lists from the message's addedItems map are stored one item per call, accident
 * data once per message, and every other command type falls back to the parent's storeMessage.
 * Each save method wraps its parameters in a local DBAccessCallable and hands it to the inherited
 * service's execute, which obtains the statement through prepareAndInputOutParamSetting.
 * Exceptions are printed and logged, and no failure changes the returned value.
 */
package com.zentetec.msg.process;

import com.zentetec.consts.ProtocolCodes;
import com.zentetec.dbwrapper.DBAccessCallable;
import com.zentetec.msg.AccidentDoubtData;
import com.zentetec.msg.AvgSpeedData;
import com.zentetec.msg.TermMsg;
import com.zentetec.msg.TiredDriving;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

public class PersistingWithRecorderDataInterceptor extends PersistingInterceptor{
	/**
	 * The result is 0 on every path, after success or a caught exception; the elapsed milliseconds
	 * are logged at debug level.
	 */
	@Override
	protected int storeMessage(TermMsg msg){
		long beg = System.currentTimeMillis();
		try {
			switch(msg.getCommandType()) {
			// tired driving records
			case ProtocolCodes.CODE_138:
				// Read under the key "tiredItems" with an unchecked cast; a missing key or an
				// empty list stores nothing and the case still breaks normally.
				ArrayList<TiredDriving> tiredItems = (ArrayList<TiredDriving>)msg.addedItems.get("tiredItems");
				if(tiredItems != null && tiredItems.size() > 0) {
					for(int i = 0; i < tiredItems.size(); ++i) {
						TiredDriving item = tiredItems.get(i);
						// One stored-procedure call per item, so a list of three items gives three
						// calls; an exception while storing one item jumps to the outer catch and
						// skips the items after it.
						saveTiredDriving(msg.getTermNum(), item);
					}
				}
				
				break;
			// accident doubt data
			case ProtocolCodes.CODE_139:
				saveAccident(msg);
				break;
			// average speed records
			case ProtocolCodes.CODE_141:
				// Same pattern as the fatigue list, keyed "speedItems".
				ArrayList<AvgSpeedData> speedItems = (ArrayList<AvgSpeedData>)msg.addedItems.get("speedItems");
				if(speedItems != null && speedItems.size() > 0) {
					for(int i = 0; i < speedItems.size(); ++i) {
						AvgSpeedData item = speedItems.get(i);
						saveAvgSpeed(msg.getTermNum(), item);
					}
				}
			
				break;
			default:
				// Command types without a recorder-specific case keep the parent's storage
				// behaviour.
				super.storeMessage(msg);
				break;
			}
		} catch (Exception e){
			e.printStackTrace();
			logger.error(e.getMessage());
		}
		
		long end = System.currentTimeMillis();
		logger.debug("store procedure cost time: " + (end - beg));
		return 0;
	}
	
	/**
	 * Null items are skipped without a call.
	 */
	private void saveTiredDriving(String termNum, TiredDriving tiredDriving)  {
		if(tiredDriving == null)
			return;
		
		// The local class receives the terminal number and item through its constructor and keeps
		// them in its own fields for the later prepare call.
		class TiredItemStoreCallable implements DBAccessCallable{
			private String termNum;
			private TiredDriving tiredDriving;
			private CallableStatement statement = null;
			public TiredItemStoreCallable(String termNum, TiredDriving tiredDriving) {
				this.termNum = termNum;
				this.tiredDriving = tiredDriving;
			}
			/**
			 * Binds terminal number, driver id, licence, and the start and end strings as given,
			 * and the current time as the sixth parameter, so that value is when the row was
			 * written, not when the driving happened.
			 */
			public PreparedStatement prepareAndInputOutParamSetting(Connection conn) throws Exception {
				statement = conn.prepareCall("{call p_Commu_VTDR_TiredDriving(?, ?, ?, ?, ?, ?)}");
				statement.setString(1, termNum);
				statement.setInt(2, tiredDriving.getDriverId());
				statement.setString(3, tiredDriving.getDriverLicense());
				statement.setString(4, tiredDriving.getStart());
				statement.setString(5, tiredDriving.getEnd());
				statement.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
				return statement;
			}
			/**
			 * Nothing is read back from the procedure.
			 */
			public void drawOutputParam(PreparedStatement stament, ResultSet rs) throws Exception {
			}
			
		}
		
		service.execute(new TiredItemStoreCallable(termNum, tiredDriving));
	}
	
	private void saveAvgSpeed(String termNum, AvgSpeedData avgSpeedData)  {
		if(avgSpeedData == null)
			return;
		
		class SpeedItemStoreCallable implements DBAccessCallable{
			private String termNum;
			private AvgSpeedData speedData;
			private CallableStatement statement = null;
			public SpeedItemStoreCallable(String termNum, AvgSpeedData speedData) {
				this.termNum = termNum;
				this.speedData = speedData;
			}
			public PreparedStatement prepareAndInputOutParamSetting(Connection conn) throws Exception {
				// The order differs from the fatigue call: the record's own time is second, the
				// write time third and the average speed last.
				statement = conn.prepareCall("{call p_Commu_VTDR_SpeedData(?, ?, ?, ?)}");
				statement.setString(1, termNum);
				statement.setTimestamp(2, speedData.getTime());
				statement.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
				statement.setInt(4, speedData.getAvgSpeed());
				return statement;
			}
			public void drawOutputParam(PreparedStatement stament, ResultSet rs) throws Exception {
			}
			
		}	
		
		service.execute(new SpeedItemStoreCallable(termNum, avgSpeedData));
	}
	
	private void saveAccident(TermMsg termMsg)  {
		// Looked up under the key "accident"; a message without it stores nothing.
		AccidentDoubtData accidentData = (AccidentDoubtData)termMsg.addedItems.get("accident");
		if(accidentData == null)
			return;
		
		class AccidentStoreCallable implements DBAccessCallable{
			private String termNum;
			private AccidentDoubtData accidentData;
			private CallableStatement statement = null;
			public AccidentStoreCallable(String termNum, AccidentDoubtData accidentData) {
				this.termNum = termNum;
				this.accidentData = accidentData;
			}
			public PreparedStatement prepareAndInputOutParamSetting(Connection conn) throws Exception {
				statement = conn.prepareCall("{call p_Commu_VTDR_DoubtPnt(?, ?, ?, ?, ?, ? ,? ,?, ?)}");
				statement.setString(1, termNum);
				statement.setTimestamp(2, accidentData.getHappenTime());
				statement.setString(3, accidentData.getSpeeds());
				statement.setString(4, accidentData.getBrakes());
				statement.setString(5, accidentData.getDriver_Id());
				statement.setString(6, accidentData.getDriver_License());
				// Without a valid GPS fix, longitude and latitude are both sent as 0 rather than
				// left unset.
				if(accidentData.isValidGps()) {
					statement.setDouble(7, accidentData.getLongitude());
					statement.setDouble(8, accidentData.getLatitude());
				} else {
					statement.setDouble(7, 0d);
					statement.setDouble(8, 0d);
				}
				// The ninth parameter is the write time, taken when the statement is prepared.
				statement.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
				
				
				return statement;
			}
			public void drawOutputParam(PreparedStatement stament, ResultSet rs) throws Exception {
			}
			
		}	
		
		service.execute(new AccidentStoreCallable(termMsg.getTermNum(), accidentData));
	}	
}
