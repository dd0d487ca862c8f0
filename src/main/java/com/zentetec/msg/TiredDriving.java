/*
 * Records one fatigue-driving span: the driver's numeric id and license, plus start and end as
 * strings. Fields default to 0 or null, and nothing here checks that end follows start or that the
 * strings share a format.
 */
package com.zentetec.msg;

public class TiredDriving
{
  private int driverId;
  private String driverLicense;
  private String start;
  private String end;

  public int getDriverId()
  {
    return driverId;
  }

  public String getDriverLicense()
  {
    return driverLicense;
  }

  public String getEnd()
  {
    return end;
  }

  public String getStart()
  {
    return start;
  }

  public void setStart(String start)
  {
    this.start = start;
  }

  public void setEnd(String end)
  {
    this.end = end;
  }

  public void setDriverId(int driverId)
  {
    this.driverId = driverId;
  }

  public void setDriverLicense(String driverLicense)
  {
    this.driverLicense = driverLicense;
  }

}
