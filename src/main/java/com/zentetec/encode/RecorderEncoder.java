/*
 * Extends Encoder with recorder requests: over-speed and over-drive limits, and driver, record,
 * over-driving, stop, distance, property and vehicle queries.
 */
package com.zentetec.encode;

public interface RecorderEncoder extends Encoder
{
  /**
   * Returns an array, so one request may produce several EncodedData, as getStopInfo also does.
   */
  public EncodedData[] setOverSpeedLimit(String termNum, int ms, int speedCount);

  public EncodedData setOverDriveLimit(String termNum, int content, int dataType);

  public EncodedData getDriverInfo(String termNum);

  public EncodedData getRecordInfo(String termNum, String date);

  public EncodedData getRecordInfo(String termNum);

  public EncodedData getOverDrivingInfo(String termNum, String mon, String date);

  public EncodedData getOverDrivingInfo(String termNum);

  public EncodedData[] getStopInfo(String termNum);

  public EncodedData getDistance(String termNum, String start1, String end1);

  public EncodedData getDistanceAll(String termNum);

  public EncodedData getProperties(String termNum);

  public EncodedData getVehicleInfo(String termNum);
}
