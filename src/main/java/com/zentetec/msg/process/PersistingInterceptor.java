/*
 * Stores each message through the stored procedure term_msg_store_v1_0. The vehicle, team, region
 * and flow data it returns are copied back into the message, where later interceptors such as the
 * JMS publisher read them. storeMessage wraps the message in a StoreProcedureCall and passes it to
 * service.execute. prepareAndInputOutParamSetting binds ten inputs and registers eleven outputs,
 * and drawOutputParam reads those outputs from the same statement. A negative procedure return
 * code stops the chain with 1.
 */
package com.zentetec.msg.process;

import com.zentetec.dbwrapper.DBAccessCallable;
import com.zentetec.msg.TermMsg;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;

public class PersistingInterceptor extends AbstractTermMsgProcessInterceptor
    implements TermMsgProcessInterceptor {

    @Override
    public int process(TermMsg msg) {
        logger.info(msg);
        int dbResult = storeMessage(msg);
        
        logger.info("db procedure return:\t" + dbResult);
        if (dbResult < 0) {
            return 1;
        }
        
        return super.process(msg);
    }

    protected int storeMessage(TermMsg msg) {
        StoreProcedureCall call = new StoreProcedureCall(msg);
        service.execute(call);
        
        // returnCode stays 0 unless drawOutputParam ran, so a call whose outputs were never read
        // counts as success.
        return call.getReturnCode();
    }
    
    
    /*
     * 使用存储过程保存数据 
     */
    static class StoreProcedureCall implements DBAccessCallable {
        private TermMsg msg = null;
        /**
         * Kept as a field because drawOutputParam reads outputs from it rather than from its stmt
         * argument. That call must therefore follow prepareAndInputOutParamSetting on the same
         * instance.
         */
        private CallableStatement cstmt = null;
        private int returnCode;
        private String errorMessage = null;

        public StoreProcedureCall(TermMsg msg) {
            this.msg = msg;
        }
        
        public PreparedStatement prepareAndInputOutParamSetting(Connection conn) throws Exception {
            String termNum = msg.getTermNum();
            // Returns null without preparing a call when the message has no terminal number.
            if (termNum == null || termNum.equalsIgnoreCase("") ) {
                return null;
            }
            cstmt = conn.prepareCall("{call term_msg_store_v1_0(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");

            cstmt.setString(1, termNum);
            // An empty GPS time falls back to the system time; either value must be in the
            // yyyy-mm-dd hh:mm:ss form that Timestamp.valueOf accepts.
            if (msg.getGpsTime().equalsIgnoreCase("")) {
                cstmt.setTimestamp(2, Timestamp.valueOf(msg.getSysTime()));
            } else {
                cstmt.setTimestamp(2, Timestamp.valueOf(msg.getGpsTime()));
            }
            cstmt.setDouble(3, msg.getLongitude());
            cstmt.setDouble(4, msg.getLatitude());
            cstmt.setDouble(5, msg.getSpeed());
            cstmt.setShort(6, (short) msg.getDirection());
            cstmt.setString(7, msg.getDataType());
            cstmt.setString(8, msg.getMsg());
            // Online is sent as 0 and offline as 1.
            cstmt.setInt(9, (msg.isOnLine() ? 0 : 1));
            cstmt.setBoolean(10, msg.isCostFee());

            // Parameters 11 to 19 return the vehicle and region fields, 20 returns the integer
            // return code and 21 returns an error text.
            cstmt.registerOutParameter(11, Types.CHAR);
            cstmt.registerOutParameter(12, Types.CHAR);
            cstmt.registerOutParameter(13, Types.CHAR);
            cstmt.registerOutParameter(14, Types.CHAR);
            cstmt.registerOutParameter(15, Types.CHAR);
            cstmt.registerOutParameter(16, Types.CHAR);
            cstmt.registerOutParameter(17, Types.CHAR);
            cstmt.registerOutParameter(18, Types.CHAR);
            cstmt.registerOutParameter(19, Types.CHAR);
            cstmt.registerOutParameter(20, Types.INTEGER);
            cstmt.registerOutParameter(21, Types.CHAR);

            return cstmt;
        }

        /*
         * @see com.zentetec.dbwrapper.DBAccessCallable#drawOutputParam(java.sql.PreparedStatement, java.sql.ResultSet)
         */
        public void drawOutputParam(PreparedStatement stmt, ResultSet rs) throws Exception {
            msg.setVehicleNum(cstmt.getString(11));
            msg.setVehicleTeamNum(cstmt.getString(12));
            msg.setVehicleTeamName(cstmt.getString(13));
            msg.setVehicleCompanyNum(cstmt.getString(14));
            msg.setRegionName(cstmt.getString(15));
            msg.setProvinceNum(cstmt.getString(16));
            msg.setCityNum(cstmt.getString(17));
            msg.setCountyNum(cstmt.getString(18));
            // A null flow count becomes an empty string.
            msg.setFlowCount(cstmt.getString(19) == null ? "" : cstmt.getString(19));

            returnCode = cstmt.getInt(20);
            errorMessage = cstmt.getString(21);
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        public int getReturnCode() {
            return returnCode;
        }

        public void setReturnCode(int returnCode) {
            this.returnCode = returnCode;
        }
    }
}
