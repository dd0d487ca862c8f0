/*
 * Holds data read from a vehicle recorder: the driver's id and license, the vehicle's VIN, license
 * type and license, a long vehQuot, the recorder clock as a string, and dataType, which tells
 * whether further record detail must still be sent. Every field is a plain property with a getter
 * and setter and no validation.
 */
package com.zentetec.msg;

public class VehRecorderData
{
  private int driverID;

  /**
   * 补充数据类型，取值含义如下： 0 - 无后续信息需要发送 1 - 行驶记录1明细信息需要被发送 2 - 行驶记录2明细信息需要被发送
   * 3 - 行驶记录3明细信息需要被发送
   */
  private int dataType = 0;

  private String vehVIN;

  private String vehLicenseType;

  private String vehLicense;

  /**
   * vehQuot is a long, so it can hold values past the int range, and it defaults to 0.
   */
  private long vehQuot;

  private String recordClock;

  private String driverLicense;

  public int getDriverID()
  {
    return driverID;
  }

  public String getDriverLicense()
  {
    return driverLicense;
  }

  /**
   * recordClock is kept as the raw string read from the recorder, with no parsing into a date
   * type.
   */
  public String getRecordClock()
  {
    return recordClock;
  }

  public String getVehLicense()
  {
    return vehLicense;
  }

  public String getVehLicenseType()
  {
    return vehLicenseType;
  }

  public long getVehQuot()
  {
    return vehQuot;
  }

  public String getVehVIN()
  {
    return vehVIN;
  }

  /**
   * Returns 0 unless setDataType was called, which per the field's note means no detail follows; 1
   * to 3 name which record detail comes next.
   */
  public int getDataType()
  {
    return dataType;
  }

  public void setDriverID(int driverID)
  {
    this.driverID = driverID;
  }

  public void setDriverLicense(String driverLicense)
  {
    this.driverLicense = driverLicense;
  }

  public void setVehVIN(String vehVIN)
  {
    this.vehVIN = vehVIN;
  }

  public void setVehQuot(long vehQuot)
  {
    this.vehQuot = vehQuot;
  }

  public void setVehLicenseType(String vehLicenseType)
  {
    this.vehLicenseType = vehLicenseType;
  }

  public void setVehLicense(String vehLicense)
  {
    this.vehLicense = vehLicense;
  }

  public void setRecordClock(String recordClock)
  {
    this.recordClock = recordClock;
  }

  /**
   * Stores any int; values outside 0 to 3 are not rejected here.
   */
  public void setDataType(int dataType)
  {
    this.dataType = dataType;
  }
}
