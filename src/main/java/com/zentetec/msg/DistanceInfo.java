/*
 * Holds one distance reading together with the interval it covers and the terminal's relative time
 * string. The interval is built up by adding times rather than being sent, and distanceTime is
 * relative, so it cannot serve as the final statistics time.
 */
package com.zentetec.msg;

public class DistanceInfo
{
  private double distance;
  private double spareDistance;
  private int interval; // 时间区间，由于没有传上的时间区间，因此根据时间累加获得
  private String distanceTime; // 传上里程的时间，这是相对时间，而不是参考时间,因此无法作为最后统计时间

  public double getDistance()
  {
    return distance;
  }

  public int getInterval()
  {
    return interval;
  }

  public String getDistanceTime()
  {
    return distanceTime;
  }

  public void setInterval(int interval)
  {
    this.interval = interval;
  }

  public void setDistance(double distance)
  {
    this.distance = distance;
  }

  public void setDistanceTime(String distanceTime)
  {
    this.distanceTime = distanceTime;
  }
}
