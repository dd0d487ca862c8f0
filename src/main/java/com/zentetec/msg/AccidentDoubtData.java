/*
 * Holds one suspected-accident record: when it happened, the position and whether that fix is
 * valid, the speed and brake series as comma-separated strings, the driver's license and id, and
 * two sequencing fields. sequenceId orders the records of a series and hasNext tells whether
 * another record follows this one. Every field is a plain property with a getter and setter and no
 * checks.
 */
package com.zentetec.msg;

import java.sql.Timestamp;

public class AccidentDoubtData
{
  private Timestamp happenTime;
  /**
   * Latitude and longitude stay 0.0 until set; validGps says whether the fix they hold is valid.
   */
  private double latitude; // 结果点以15秒为时间间隔取出，取出最后15秒内设定的最大速度差产生时间对应的地理位置的坐标和地址
  private double longitude;
  private boolean validGps; // 定位是否有效
  private String speeds; // speed输出的格式为：1,255,127,1,255
  private String brakes; // 对应速度产生事故的制动力
  private boolean hasNext; // 是否还有下一条数据
  /**
   * Stays 0 until setSequenceId is called; numbered records start from 1, so 0 means no sequence
   * was set.
   */
  private int sequenceId = 0; // 数据顺序，重1开始累加
  private String driver_License; // 驾驶证号码
  private String driver_Id; // 驾驶员id

  public Timestamp getHappenTime()
  {
    return happenTime;
  }

  public void setHappenTime(Timestamp happenTime)
  {
    this.happenTime = happenTime;
  }

  public double getLatitude()
  {
    return latitude;
  }

  public double getLongitude()
  {
    return longitude;
  }

  public boolean isValidGps()
  {
    return validGps;
  }

  public String getSpeeds()
  {
    return speeds;
  }

  public String getBrakes()
  {
    return brakes;
  }

  /**
   * False by default, so a record whose flag is never set reads as the last one.
   */
  public boolean isHasNext()
  {
    return hasNext;
  }

  public int getSequenceId()
  {
    return sequenceId;
  }

  public String getDriver_License()
  {
    return driver_License;
  }

  public String getDriver_Id()
  {
    return driver_Id;
  }

  public void setLatitude(double latitude)
  {
    this.latitude = latitude;
  }

  public void setLongitude(double longitude)
  {
    this.longitude = longitude;
  }

  public void setValidGps(boolean validGps)
  {
    this.validGps = validGps;
  }

  public void setSpeeds(String speeds)
  {
    this.speeds = speeds;
  }

  public void setBrakes(String brakes)
  {
    this.brakes = brakes;
  }

  public void setHasNext(boolean hasNext)
  {
    this.hasNext = hasNext;
  }

  public void setSequenceId(int sequenceId)
  {
    this.sequenceId = sequenceId;
  }

  public void setDriver_Id(String driver_Id)
  {
    this.driver_Id = driver_Id;
  }

  public void setDriver_License(String driver_License)
  {
    this.driver_License = driver_License;
  }
}
