/*
 * Saves each message's position into a history table for its vehicle and then refreshes the
 * vehicle's current status row. storeLocation first looks up the vehicle, team and current-month
 * flow count for the terminal and copies them into the message. It skips unknown vehicles, system
 * messages and positioning data with a zero integer coordinate. Under a lock shared per vehicle
 * number it inserts into vm_ plus the vehicle number unless a row with the same GPS time exists.
 * It updates VEHICLE_STATUS only when the GPS time is later than the stored LASTTIME.
 */
package com.zentetec.msg.process;

import com.zentetec.dbwrapper.DBConnectionUtil;
import com.zentetec.msg.TermMsg;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Formatter;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 原理为直接读取车辆信息，依靠JAVA的synchronized的锁定原理
 * 来进行串行化访问
 */
public class PersistingInterceptor2 extends AbstractTermMsgProcessInterceptor
    implements TermMsgProcessInterceptor {

    /**
     * Static, so all instances share one lock object per vehicle number; synchronizing on these
     * objects orders threads only within this JVM.
     */
    private static ConcurrentHashMap vehicleLocks = new ConcurrentHashMap();
    
    /**
     * Ends at the month condition of the outer join, so the terminal row is kept even without a
     * flow record for that month; storeLocation appends the quoted month, then
     * TERM_CONDITION_CLAUSE.
     */
    private static final String SELECT_VEHICLE_QUERY =
        "select v.VEHICLE_NUM, v.LASTTIME, vt.VEHICLETEAM_NUM as VEHICLETEAM_NUM, " +
        " vt.NAME as VEHICLETEAM_NAME, tic.SIM_NUM as SIM_NUM, " +
        " tfc.flow_count as FLOW_COUNT from vehicleTeam vt, VEHICLE_STATUS v, " +
        "term_conf tic left outer join Term_Flow_Count tfc " +
        " on tic.sim_num = tfc.sim_num and tfc.flow_month = ";

    private static final String TERM_CONDITION_CLAUSE =
        " where v.VEHICLE_NUM = tic.VEHICLE_NUM " +
        " and v.VEHICLETEAM_NUM = vt.VEHICLETEAM_NUM " +
        " and tic.term_num = ";

    private static final String UPDATE_VEHICLE_PREFIX = "update VEHICLE_STATUS set ";

    @Override
    public int process(TermMsg msg) {
        int dbResult = storeLocation(msg);
        
        if (dbResult < 0) {
            return 1;
        }
        
        // storeLocation returns only 0 or 1, so a message reaches this call whether it was stored
        // or skipped.
        return super.process(msg);
    }

    /**
     * 保存位置信息并更新车辆当前状态
     */
    protected int storeLocation(TermMsg msg) {
        int returnCode = 0;
        Connection conn = null;
        
        try {
            conn = DBConnectionUtil.getConnection();
            
            //当月流量统计的月份，格式为yyyy-MM
            StringBuffer billMonthBuf = new StringBuffer();
            Formatter formatter = new Formatter(billMonthBuf);
            Calendar date = Calendar.getInstance(); 
            // Calendar months start at 0, so January (0) prints as 01 and the result has the form
            // yyyy-MM.
            formatter.format("%4d-%02d", date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1);
            formatter.flush();
            
            StringBuffer query_sql = new StringBuffer();
            query_sql.append(SELECT_VEHICLE_QUERY).append("'").append(billMonthBuf).append("'");
            query_sql.append(TERM_CONDITION_CLAUSE).append("?");
            PreparedStatement stmt = conn.prepareStatement(query_sql.toString());
            stmt.setString(1, msg.getTermNum());
            ResultSet rs = stmt.executeQuery();
            // Only the first matching row is used.
            boolean vehicleFound = rs.next();
            
            String lastTime = null;
            
            if (vehicleFound) {
                msg.setVehicleNum(rs.getString("VEHICLE_NUM"));
                msg.setVehicleTeamNum(rs.getString("VEHICLETEAM_NUM"));
                msg.setVehicleTeamName(rs.getString("VEHICLETEAM_NAME"));
                
                // getInt returns 0 for SQL NULL, so a terminal without a flow row this month gets
                // the flow count "0".
                msg.setFlowCount(rs.getInt("FLOW_COUNT")+"");
                
                lastTime = rs.getString("LASTTIME");
                // An empty lastTime sorts before any GPS time, so a vehicle with no previous
                // status time always gets its status row updated at the end.
                if (lastTime == null) {
                    lastTime = "";
                }
            }
            DBConnectionUtil.close(rs, stmt, null);
            
            //判断是否存在此车，如果不存在，则不允许保存
            if (!vehicleFound || (msg.getDataType().equals("系统消息")) ||
                (msg.getDataType().equals("定位") && ((((int)msg.getLongitude()) == 0) || ((int)msg.getLatitude()) == 0))) {
                return 1;
            }
            
            //先完成位置存储功能，之后更新车辆表的当前位置
            if (msg.gpsTime == null || msg.gpsTime.equals("")) {
                msg.gpsTime = msg.sysTime;
            }
            
            //读取对应车辆的锁
            Object vehicleLock = vehicleLocks.get(msg.getVehicleNum());
            if (vehicleLock == null) {
                vehicleLock = new byte[0];
                Object existingLock = vehicleLocks.putIfAbsent(msg.getVehicleNum(), vehicleLock);
                if (existingLock != null) {
                    vehicleLock = existingLock;
                }
            }
            
            // The existence check and the insert must run under one lock; otherwise two messages
            // with the same GPS time for one vehicle could both pass the check and both insert.
            synchronized (vehicleLock) {
                //先处理是否存在对应GPS时间的消息
                StringBuffer gpsTimeCheckSql = new StringBuffer();
                // The vehicle number becomes part of the table name, which a JDBC placeholder
                // cannot bind, so it is concatenated while loc_date is bound.
                gpsTimeCheckSql.append("select loc_date from vm_");
                gpsTimeCheckSql.append(msg.getVehicleNum());
                gpsTimeCheckSql.append(" where loc_date = ");
                gpsTimeCheckSql.append("?");
                
                PreparedStatement checkStmt = conn.prepareStatement(gpsTimeCheckSql.toString());
                checkStmt.setString(1, msg.getGpsTime());
                ResultSet checkResult = checkStmt.executeQuery();
                boolean gpsTimeExists = checkResult.next(); 
                DBConnectionUtil.close(checkResult, checkStmt, null);
                
                //如果存在相同的记录，则不允许重新插入，直接放弃
                if (gpsTimeExists) {
                    // Returning from inside the synchronized block releases the lock.
                    return 1;
                }
                
                StringBuffer data_sql = new StringBuffer();
                
                data_sql.append("insert into vm_");
                data_sql.append(msg.getVehicleNum());
                data_sql.append("(LOC_DATE, LONGITUDE, LATITUDE, SPEED, DIRECTION, MSGTYPE, TEXT, POSITION_DATE)");
                data_sql.append(" values(");
                data_sql.append("?,?,?,?,?,?,?,?");
                data_sql.append(")");
                
                PreparedStatement dataStmt = conn.prepareStatement(data_sql.toString());
                dataStmt.setString(1, msg.getGpsTime());
                dataStmt.setDouble(2, msg.getLongitude());
                dataStmt.setDouble(3, msg.getLatitude());
                dataStmt.setObject(4, msg.getSpeed());
                dataStmt.setObject(5, msg.getDirection());
                dataStmt.setString(6, msg.getDataType());
                dataStmt.setString(7, msg.getMsg());
                dataStmt.setString(8, msg.getSysTime());
                dataStmt.execute();
                DBConnectionUtil.close(checkResult, dataStmt, null);
            }
            
            //根据时间先后顺序进行，保存当前车辆信息
            if (lastTime.compareTo(msg.getGpsTime()) >= 0) {
                return 1;
            }
            
            //更新当前车辆的位置状态
            StringBuffer update_sql = new StringBuffer();
            update_sql.append(UPDATE_VEHICLE_PREFIX);
            update_sql.append("LASTTIME = ").append("?").append(",");
            update_sql.append("LONGITUDE = ").append("?").append(",");
            update_sql.append("LATITUDE = ").append("?").append(",");
            update_sql.append("SPEED = ").append("?").append(",");
            update_sql.append("DIRECTION = ").append("?").append(",");
            update_sql.append("POSITION_DATE = ").append("?").append(",");
            // Marks the vehicle online with 0, matching the online-as-0 convention of the JMS and
            // stored-procedure paths.
            update_sql.append("isonline = ").append("0");
            update_sql.append(" where vehicle_num = ").append("?");
            
            PreparedStatement updateStmt = conn.prepareStatement(update_sql.toString());
            updateStmt.setString(1, msg.getGpsTime());
            updateStmt.setDouble(2, msg.getLongitude());
            updateStmt.setDouble(3, msg.getLatitude());
            updateStmt.setObject(4, msg.getSpeed());
            updateStmt.setObject(5, msg.getDirection());
            updateStmt.setString(6, msg.getSysTime());
            updateStmt.setString(7, msg.getVehicleNum());
            updateStmt.execute();
            updateStmt.close();
        } catch (SQLException e) {
            returnCode = 1;
            e.printStackTrace();
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        
        return returnCode;
    }
}
