/*
 * Checks and normalizes terminal messages before later interceptors see them. A message is stopped
 * by returning 1 instead of calling super.process. Handshakes, untyped messages and positioning
 * data whose GPS time is missing or more than five minutes from now are dropped. Times are cut to
 * the 19-character timestamp form, and garbled coordinates are zeroed and cut to seven decimals.
 * Each message is then compared with the last one kept in lastMsgByTerm for its terminal, which
 * drops repeats and flags late arrivals as delayed.
 */
package com.zentetec.msg.process;

import com.zentetec.msg.TermMsg;

import java.sql.Timestamp;

/**
 * 消息检查：校验时间与坐标，并过滤重复消息
 */
public class MsgCheckInterceptor extends AbstractTermMsgProcessInterceptor 
    implements TermMsgProcessInterceptor {
    
    @Override
    public int process(TermMsg msg) {
        if (msg.getDataType() == null || msg.getDataType().equalsIgnoreCase("握手")) {
            return 1;
        }
        
        //处理时间格式
        if (msg.getDataType().equals("定位")) {
            if (msg.getGpsTime() == null || msg.getGpsTime().equals("")) {
                return 1;
            }
        } else {
            if (msg.getGpsTime() == null ||
                msg.getGpsTime().equals("")) {
                msg.setGpsTime(msg.getSysTime());
            }
        }
        
        // Both times must be at least 19 characters long, the length of yyyy-MM-dd HH:mm:ss that
        // Timestamp.valueOf parses below; a shorter string throws.
        msg.setGpsTime(msg.getGpsTime().substring(0, 19));
        msg.setSysTime(msg.getSysTime().substring(0, 19));
        
        if (! msg.getGpsTime().equalsIgnoreCase("") ) {
            long current = System.currentTimeMillis();
            // The window is five minutes either way: at 12:00:00 a GPS time is kept only when
            // strictly between 11:55:00 and 12:05:00.
            Timestamp latest = new Timestamp(current + 5 * 60 * 1000);
            Timestamp earliest = new Timestamp(current - 5 * 60 * 1000);
            Timestamp gpsStamp = Timestamp.valueOf(msg.getGpsTime());
            if (gpsStamp.before(latest) && gpsStamp.after(earliest)) {
                
            } else {
                if (msg.getDataType().equals("定位")) {
                    logger.error("GPS时间无效，数据丢弃：" + msg);
                    return 1;
                } else {
                    //说明是非定位数据，将其转换为当前的时间
                    String currentTime = (new Timestamp(current)).toString();
                    StringBuffer buf = new StringBuffer();
                    buf.append(msg.getTermNum());
                    buf.append(" GPS信息时间无效：").append(msg.getGpsTime());
                    buf.append("，转换为当前日期：").append(currentTime.subSequence(0, 10));
                    logger.error(buf.toString());
                    
                    // Timestamp.toString adds fractional seconds, so this replacement is longer
                    // than 19 characters.
                    msg.setGpsTime(currentTime.toString());
                    msg.setValid(false);
                }
            }
        }
        // Non-positioning data whose time was just replaced is already marked invalid, so its
        // position is zeroed here too.
        if (!msg.isValid() ||
            Double.isNaN(msg.getLongitude()) ||
            msg.getLongitude() <= 10.0 ||      //说明乱码
            Double.isNaN(msg.getLatitude()) ||
            msg.getLatitude() <= 10.0) {                //说明乱码
            
            msg.setValid(false);
            msg.setLongitude(0.0);
            msg.setLatitude(0.0);
            msg.setSpeed(0.0f);
            msg.setDirection(0);    
        }
        msg.setLongitude(roundCoordinate(msg.getLongitude()));
        msg.setLatitude(roundCoordinate(msg.getLatitude()));
        
        //与该终端上一条记录的消息进行比较
        TermMsg lastMsg = (TermMsg) lastMsgByTerm.get(msg.termNum);
        if (lastMsg != null) {
            // Without a usable GPS time the text is compared instead; an empty text passes on but
            // is not recorded as the terminal's last message.
            if (msg.gpsTime.equals("") || (!msg.isValid())) {
                //当GPS信息为无效或者GPS信息为空的时候，转而对最新的短消息信息进行比较，
                //如果与上一个比较结果相同，则不发送到消息机
                if (!msg.msg.equals("")) {
                    if (lastMsg.msg.equals(msg.msg)) {
                        return 1;
                    }

                    lastMsgByTerm.put(msg.termNum, msg);
                }
            } else {
                // A plain string comparison orders the times because the fixed-width format sorts
                // like time, e.g. 10:00:05 after 10:00:00 on the same day; delayed messages pass
                // on but are not recorded.
                if (lastMsg.gpsTime.compareTo(msg.gpsTime) > 0) {
                    //如果接收到的消息早于上一条记录的消息，则标记为延迟消息
                    msg.isDelayed = true;
                } else if (lastMsg.gpsTime.equals(msg.gpsTime)) {
                    //如果和上一条发送到消息机的语句是相同的时间，则丢弃
                    return 1;
                } else {
                    //如果最新接收到的消息晚于上一条记录的GPS时间，则记录为该终端最新的消息
                    lastMsgByTerm.put(msg.termNum, msg);   
                }
            }
        } else {
            // The first message of a terminal is recorded only when it has a terminal number.
            if (msg.termNum != null && !msg.termNum.equals("")) {
                lastMsgByTerm.put(msg.termNum, msg);
            }
        }

        return super.process(msg);
    }

    /**
     * 修改坐标的精度，截断为7位小数
     */
    private double roundCoordinate(double num) {
        if (num == 0.0) {
            return num;
        }
        
        num *= 10000000;
        // The cast truncates rather than rounds: 116.12345678 becomes 1161234567.8, then
        // 1161234567, then 116.1234567; the int range limits inputs to about ±214.75.
        num = (int) num;
        return num / 10000000;
    }
}
