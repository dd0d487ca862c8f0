/*
 * Declares the requests that turn terminal control settings into EncodedData: tracking and
 * locating, alarm, region and route alarms, phone and center numbers, messages, vehicle enable and
 * disable, speed limits, and center address, APN and terminal id settings. Every method except
 * setCommuMode, setHandTime and execute takes the terminal number first. Each result carries its
 * own check status and code as EncodedData defines them.
 */
package com.zentetec.encode;

import com.zentetec.cmd.Command;
import com.zentetec.termmgr.vo.AlarmOption;
import com.zentetec.termmgr.vo.CommMode;
import com.zentetec.termmgr.vo.PhoneOption;
import com.zentetec.termmgr.vo.Position;
import com.zentetec.termmgr.vo.Region;
import com.zentetec.termmgr.vo.RegionAlarmOption;

public interface Encoder 
{
  /**
   * The only method that returns nothing, so it yields no code to send.
   */
  public void setCommuMode(CommMode commMode);

  /**
   * Takes no terminal number, unlike the per-terminal requests below.
   */
  public EncodedData setHandTime(int handInterval);

  public EncodedData track(String termNum, int timeSpace);

  public EncodedData stopTrack(String termNum);

  public EncodedData locate(String termNum);

  public EncodedData setAlarmOption(String termNum, AlarmOption alarmOption);

  public EncodedData setWarnRegion(String termNum, int regionType, Region[] region, RegionAlarmOption alarmOption);

  public EncodedData regionWarnEnable(String termNum, boolean enable);

  public EncodedData setPhoneOption(String termNum, PhoneOption phoneOption);

  public EncodedData setPhoneNumber(String termNum, String[] phoneNumbers);

  /**
   * Single-number overload with a type selector, beside the array form above.
   */
  public EncodedData setPhoneNumber(String termNum, int type, String phoneNumber);

  public EncodedData setCenterNumber(String termNum, String[] centerNumbers);

  public EncodedData setTerminalSMSC(String termNum, String termSMSCNumber);

  public EncodedData setVehicleSmscNumberAndCenterNumber(String termNum, String vehicleSmscNumber, String[] centerNumbers);

  public EncodedData listenIn(String termNum, String phoneNumber);

  public EncodedData publicMsg(String termNum, String msg);

  public EncodedData disableVehicle(String termNum);

  public EncodedData enableVehicle(String termNum);

  public EncodedData setSpeedLimit(String termNum, short speedLimit);

  public EncodedData reset(String termNum);

  public EncodedData setMsgs(String termNum, short flag, String[] msgs);

  public EncodedData dispatchMsg(String termNum, short flag, String msg);

  public EncodedData routeAlarmConfig(String termNum, int routeSeq, Position[] positions);

  public EncodedData routeAlarmEnable(String termNum, boolean enable);

  public EncodedData getPositionByDistance(String termNum, int distance);

  public EncodedData setCenterIP(String termNum, String centerIP);

  public EncodedData setCenterPort(String termNum, int centerPort);

  /**
   * Sets IP and port in one call, where setCenterIP and setCenterPort set them one at a time.
   */
  public EncodedData setCenterAddr(String termNum, String centerIP, int centerPort);

  public EncodedData setTermAPN(String termNum, String termAPN);

  public EncodedData setTermID(String termNum, String termID);

  public EncodedData connectionConfirm(String termNum, int msgSerial);

  /**
   * Takes a whole Command in place of a terminal number and separate arguments.
   */
  public EncodedData execute(Command cmd);
}
