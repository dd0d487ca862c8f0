/*
 * Pairs an average speed with the Timestamp it belongs to; both are plain mutable properties.
 */
package com.zentetec.msg;

import java.sql.Timestamp;

public class AvgSpeedData
{
  private Timestamp time;
  private int avgSpeed;

  public int getAvgSpeed()
  {
    return avgSpeed;
  }

  public Timestamp getTime()
  {
    return time;
  }

  public void setAvgSpeed(int avgSpeed)
  {
    this.avgSpeed = avgSpeed;
  }

  public void setTime(Timestamp time)
  {
    this.time = time;
  }

}
