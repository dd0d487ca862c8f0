/*
 * Publishes each message that is not delayed to JMS, then passes it down the interceptor chain.
 * process puts the message in a per-thread slot and hands this object to service.publishMsg.
 * assemblyMsg reads that slot, copies routing fields into string properties and copies position
 * data into the map body. Because the slot is a ThreadLocal, assemblyMsg sees the message only
 * when it runs on the thread that called process.
 */
package com.zentetec.msg.process;

import com.zentetec.jmswrapper.JMSMsgAssemble;
import com.zentetec.msg.TermMsg;

import javax.jms.JMSException;
import javax.jms.MapMessage;

import org.jboss.logging.Logger;

/**
 * 将数据发布到JMS
 */
public class JMSMsgPublishInterceptor extends AbstractTermMsgProcessInterceptor
    implements TermMsgProcessInterceptor, JMSMsgAssemble {

    private static Logger logger = Logger.getLogger(JMSMsgPublishInterceptor.class);
    //线程本地存储当前消息，为多线程服务
    private static ThreadLocal currentMsg=new ThreadLocal();
    
    @Override
    public int process(TermMsg msg) {
        logger.info(msg);
        
        // MsgCheckInterceptor sets isDelayed when a GPS time is earlier than the terminal's last
        // recorded one; such messages skip JMS but still continue the chain.
        if (! msg.isDelayed) {
            currentMsg.set(msg);
            service.publishMsg(this);
        } else {
            logger.info("Message is delayed, JMS message publishing cancel:\t" + msg);
        }
        
        return super.process(msg);
    }

    public void assemblyMsg(MapMessage message) {
        //不能适用实例变量，为多线程服务
        TermMsg msg=(TermMsg)currentMsg.get();
        
        // Null when process was never called on this thread, which leaves the JMS message empty.
        if (msg == null) {
            logger.info("Message is null, JMS message publishing cancel");
            return;
        }
        
        String msgType = msg.getDataType();
        // An alarm whose text is the fatigue-driving alarm is published with MsgType 违章; the
        // TermMsg itself keeps its own data type.
        if (msg.getDataType().equalsIgnoreCase("报警") &&
            msg.getMsg().equalsIgnoreCase("疲劳驾驶报警")) {
            msgType = "违章";
        }
        
        // Without a vehicle number nothing is set, so the JMS message carries no properties or
        // body entries.
        if (msg.getVehicleNum()==null||msg.getVehicleNum().equalsIgnoreCase("")) {
        	logger.info("vehicleNum is unknown, cancel JMS publish"+msg);
        	return ;
        }
        try {
            // String properties hold the routing keys, which JMS selectors can filter on; the map
            // entries below hold the payload.
            message.setStringProperty("ProvinceNum", msg.getProvinceNum());
            message.setStringProperty("CityNum", msg.getCityNum());
            message.setStringProperty("CountyNum", msg.getCountyNum());
            message.setStringProperty("CompanyNum", msg.getVehicleCompanyNum());
            message.setStringProperty("VehicleTeamNum", msg.getVehicleTeamNum());
            message.setStringProperty("VehicleTeamName", msg.getVehicleTeamName());
            message.setStringProperty("MsgType", msgType);
            message.setStringProperty("VehicleNum", msg.getVehicleNum());
            message.setStringProperty("SimNum", msg.getTermNum());
            
            message.setString("flow_count", msg.getFlowCount());
            message.setString("GpsTime", msg.getGpsTime());
            message.setDouble("Longitude", msg.getLongitude());
            message.setDouble("Latitude", msg.getLatitude ());
            message.setDouble("Speed",(double)msg.getSpeed ());
            message.setShort("Direction",(short)msg.getDirection ());
            message.setString("ShortMsg", msg.getMsg());
            // Online maps to 0 and offline to 1, the same convention PersistingInterceptor passes
            // to its stored procedure.
            message.setInt("OnLine", (msg.isOnLine() ? 0 : 1));
        } catch (JMSException e) {
          e.printStackTrace();
          logger.error(e.getMessage());
        }
    }
}
