/*
 * Answers text requests that ask where vehicles are. doDecode rejects a message that does not end
 * in #, and starts a new thread for one that begins with wz in any letter case. That thread splits
 * the body by commas, checks the last two fields as username and password against the auth table,
 * and passes the rest to locateAndReply. locateAndReply reads each vehicle's last position, asks
 * the TermMonitor to relocate any vehicle that is stale or at zero, waits and rereads, then
 * replies with a location description for each vehicle. All replies go through sendMsg using a
 * TermMonitor proxy that is looked up lazily.
 */
package com.zentetec.decode.decoders;

import com.zentetec.ZenteTecException;
import com.zentetec.decode.DecoderSupport;
import com.zentetec.msg.TermMsg;
import com.zentetec.termmgr.TermMonitor;
import com.zentetec.termmgr.vo.Term;
import com.jgis.JGISException;
import com.jgis.QueryMap;
import com.jgis.vo.Coord;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import javax.management.MalformedObjectNameException;

import org.jboss.mx.util.MBeanProxyExt;

public class MobileDecoder extends DecoderSupport implements MobileDecoderMBean {
    /**
     * MBean object name used by getVehicleMonitor; while it is null or empty, no monitor can be
     * obtained, so each locate and reply is skipped with a logged error.
     */
    private String  termManageServiceName = null;
	
    /**
     * Created on first need and then reused by every worker thread.
     */
    private TermMonitor termMonitor = null;
	
	private String authSql = "select * from auth where USERNAME = ? and PASSWORD = ?";

	private String vehicleStatusSql = 
		"select v.LASTTIME as LASTTIME,"
			+" v.LONGITUDE as LONGITUDE,"
			+" v.LATITUDE as LATITUDE from VEHICLE_STATUS v"
			+" where  v.VEHICLE_NUM = ?";
	
	private String termConfSql = "SELECT GPSTERM_TYPE, TERM_NUM"
			+ " FROM term_conf"
			+ " WHERE vehicle_num = ? ";
	
	/**
	 * SimpleDateFormat is not thread-safe, so locateAndReply formats under a lock on this
	 * instance; k gives hours 1 to 24, so midnight shows as 24.
	 */
	private SimpleDateFormat timeFormat = new SimpleDateFormat("M月d日k时m分");
	
	private String formatErrorMsg = "格式错误!例子:wz,京xxxxx,京yyyyy,"
			+"其它车辆,用户名,密码#.wz开始,#结束,每次可查询1~3个车辆.";
	
	private String authErrorMsg = "用户名或密码错误!";
	
	/**
	 * Obtained on first use in locateAndReply and kept afterwards.
	 */
	private QueryMap queryMap = null;
	
	/* (non-Javadoc)
	 * @see com.zentetec.decode.DecoderSupport#createService()
	 */
	protected void createService() throws Exception {
		super.createService();
	}

	/* (non-Javadoc)
	 * @see com.zentetec.decode.DecoderSupport#doDecode(com.zentetec.msg.TermMsg)
	 */
	public void doDecode(TermMsg msg) {
		String rawMsg = msg.getRawMsg();
		// Checked before the prefix, so any message without the trailing # gets the format help
		// even if it is not a wz request.
		if(!rawMsg.endsWith("#")){
			this.sendMsg(msg,formatErrorMsg);
			return;
		}
		// Messages that end in # but have any other prefix get no reply.
		if(rawMsg.startsWith("wz")
			|| rawMsg.startsWith("WZ") 
			|| rawMsg.startsWith("Wz") 
			|| rawMsg.startsWith("wZ") ){
			// Runs on its own thread so that decode returns at once, while handleWz may sleep
			// inside locateAndReply.
			Thread thread = new Thread(new WzRunnable(msg));
			thread.start();
		}
	}
	
	/**
	 * Returns 0 when at least one auth row matches both values, and -1 otherwise, including on an
	 * SQL error.
	 */
	private int authenticate(String username,String pwd){
		Connection conn = null;
		int errorCode = -1;
		try {
            conn = com.zentetec.dbwrapper.DBConnectionUtil.getConnection();
            PreparedStatement ps = conn.prepareStatement(authSql);
            ps.setString(1,username);
            ps.setString(2,pwd);
            ResultSet rs = ps.executeQuery();
            if(rs.next()){
            	errorCode = 0;
            }
            rs.close();
            ps.close();
        } catch (SQLException e) {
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
        return errorCode;
	}

	private void handleWz(TermMsg msg) {
		String rawMsg = msg.getRawMsg();
		// Drops the first three characters and the closing #; for example, wz,A1,user,pw# becomes
		// A1,user,pw.
		rawMsg = rawMsg.length() > 3 ? rawMsg.substring(3,rawMsg.length()-1) : "";
		String[] values = rawMsg.split(",");
		// At least one vehicle plus a username and password are needed; for example, A1,user,pw
		// gives 3 values and passes.
		if(values.length<3){
			sendMsg(msg,formatErrorMsg);
			return;
		}
		if(this.authenticate(values[values.length-2], values[values.length-1])!=0){
			sendMsg(msg,authErrorMsg);
			return;
		}
		// Every field before the last two is a vehicle number; for example, A1,B2,user,pw gives
		// params A1,B2.
		String[] params = new String[values.length-2];
		System.arraycopy(values,0,params,0,params.length);
		locateAndReply(msg,params);
	}
	
	/**
	 * Returns a Term with its fields unset when no term_conf row exists or the query fails.
	 */
	private Term queryTerm(String vehicleNum){
		Term term = new Term();
		Connection conn = null;
		try {
			conn = com.zentetec.dbwrapper.DBConnectionUtil.getConnection();
			PreparedStatement ps = conn.prepareStatement(termConfSql);
			ps.setString(1,vehicleNum);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				term.termType = rs.getString(1);
				term.termNum = rs.getString(2);
			}
			rs.close();
			ps.close();
		} catch (SQLException e) {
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
		return term;
	}
	
	/**
	 * Leaves lastTime null and both coordinates at 0 when no row exists or the query fails.
	 */
	private VehicleStatus queryVehicleStatus(String vehicleNum){
		Connection conn = null;
		VehicleStatus vs = new VehicleStatus();
		try {
            conn = com.zentetec.dbwrapper.DBConnectionUtil.getConnection();
            PreparedStatement ps = conn.prepareStatement(vehicleStatusSql);
            ps.setString(1,vehicleNum);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
            	vs.lastTime = rs.getString(1);
            	vs.longitude = rs.getDouble(2);
            	vs.latitude = rs.getDouble(3);
            }
            rs.close();
            ps.close();
        } catch (SQLException e) {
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
        return vs;
	}
		
	private void locateAndReply(TermMsg msg, String[] params) {
		// At most three vehicles are handled, and any further entries in params are ignored.
		VehicleStatus[] status = new VehicleStatus[params.length>3?3:params.length];
		boolean over = false;
		boolean wait = false;
		int attemptCount = 0;
		while(!over){
			boolean isLocate = false;
			long now = System.currentTimeMillis();
			// 位置信息早于10分钟前视为过期
			now = now - 600000L;
			// The later compareTo works as a time comparison only when LASTTIME is text in this
			// same yyyy-mm-dd hh:mm:ss form.
			String compareTime = new Timestamp(now).toString();
			for(int i=0;i<status.length;i++){
				// Each pass rereads every vehicle so that positions updated after a locate are
				// picked up.
				status[i] = queryVehicleStatus(params[i]);
				if(status[i].lastTime!=null
					&&status[i].lastTime.compareTo(compareTime)<0){
					Term term = this.queryTerm(params[i]);
					try {
						if(termMonitor == null){
						    // If the lookup still fails, the whole request ends with no reply.
						    getVehicleMonitor();
						}
						if(termMonitor==null){
						    log.error("cann't get vehicleMonitor");
						    return;
						}
						termMonitor.locate(new Term[]{term});
					} catch (ZenteTecException e) {
						e.printStackTrace();
					}
					isLocate = true;
				}
				// The cast truncates, so a coordinate with magnitude under 1 counts as missing;
				// for example, 0.7 becomes 0 and triggers a locate. A vehicle that is both stale
				// and at zero is asked to locate twice in one pass.
				if((int)status[i].longitude==0||(int)status[i].latitude==0){
					Term term = this.queryTerm(params[i]);
					try {
					    if(termMonitor == null){
					        getVehicleMonitor();
					    }
					    if(termMonitor==null){
					        log.error("cann't get vehicleMonitor");
					        return;
					    }
						termMonitor.locate(new Term[]{term});
					} catch (ZenteTecException e) {
						e.printStackTrace();
					}
					isLocate = true;
				}
			}
			// Post-increment: counts 0, 1 and 2 continue and 3 stops, so at most four passes run,
			// and the 30-second sleep still follows a locate on the last pass.
			if(attemptCount++>2){
				over = true;
			}
			if(isLocate){
				// The please-wait notice is sent once per request, on the first pass that asks for
				// a locate.
				if(!wait){
					if(status.length>1){
						this.sendMsg(msg,"请稍候,有车辆位置信息较早,正在重新定位车辆!");
					}
					else{
						this.sendMsg(msg,"请稍候,车辆位置信息较早,正在重新定位车辆!");
					}
					wait = true;
				}
				try {
					Thread.sleep(30000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			else{
				// Ends the loop once no vehicle has a time older than compareTime.
				boolean allOk = true;
				for(int i=0;i<status.length;i++){
					if(status[i].lastTime!=null
							&&status[i].lastTime.compareTo(compareTime)<0){
						allOk = false;
						break;
					}
				}
				if(allOk){
					over = true;
				}
			}
		}
		StringBuffer sb = new StringBuffer();
		for(int i=0;i<status.length;i++){
			if(queryMap==null){
				// Obtained once and then reused for later vehicles and requests.
				queryMap = com.jgis.a.i().l();
			}
			String positionText = "未知.";
			try {
				 // If the lookup fails, the default text meaning unknown is kept.
				 positionText = queryMap.getLocationDesc(new Coord(status[i].longitude,status[i].latitude));
			} catch (JGISException e) {
				e.printStackTrace();
			}
			// A vehicle with no position time yet is reported with an unknown time.
			String time = "未知";
			if (status[i].lastTime != null) {
				synchronized (timeFormat) {
					// Timestamp.valueOf needs the yyyy-[m]m-[d]d hh:mm:ss[.f] form and throws
					// IllegalArgumentException otherwise.
					time = timeFormat.format(Timestamp.valueOf(status[i].lastTime));
				}
			}
			// Entries are joined with no separator: the vehicle number, the time in parentheses,
			// then the description.
			sb.append(params[i]).append("(").append(time).append(")")
				.append(positionText);
		}
		this.sendMsg(msg,sb.toString());
	}

	private void sendMsg(TermMsg msg, String sendTxt) {
		Term sendTerm = new Term();
		// Replies go to the terminal that sent the request, with its termNum used as both the
		// terminal number and the card number.
		sendTerm.termType = msg.getTermType();
    	sendTerm.termNum = msg.termNum;
    	sendTerm.cardNum = msg.termNum;
    	try {
    	    if(termMonitor == null){
    	        getVehicleMonitor();
    	    }
    	    if(termMonitor==null){
                log.error("cann't get vehicleMonitor");
                return;
            }
			termMonitor.dispatchMsg(new Term[]{sendTerm},new short[]{-1}, sendTxt);
		} catch (ZenteTecException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Its defaults, a null time and zero coordinates, mean that no status row was read.
	 */
	private class VehicleStatus{
		public double longitude;
    	public double latitude;
    	public String lastTime = null;
	}
	
	/**
	 * Carries one message to handleWz on a separate thread.
	 */
	private class WzRunnable implements Runnable{
		private TermMsg msg = null;
		
		public WzRunnable(TermMsg msg){
			this.msg = msg;
		}
		
		public void run() {
			handleWz(msg);
		}

	}

    public String getTermManageServiceName() {
        return termManageServiceName;
    }

    public void setTermManageServiceName(String termManageServiceName) {
        this.termManageServiceName = termManageServiceName;
    }
    
    /**
     * Builds a JBoss MBean proxy for TermMonitor; when the name is null, empty or malformed,
     * termMonitor is left unchanged.
     */
    public void getVehicleMonitor(){
        if(termManageServiceName!=null&&!termManageServiceName.equals("")){
            try {
                termMonitor = 
                    (TermMonitor)MBeanProxyExt.create(TermMonitor.class,termManageServiceName);
            } catch (MalformedObjectNameException e) {
                e.printStackTrace();
            }
        }
    }
}
