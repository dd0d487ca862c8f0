package com.zentetec.count;

/**
 * Adds flowAdd to a vehicle's count; updateFlow works per team and province.
 */
public interface FlowCounter 
{
  public void addFlow(String vehicleNum, boolean costFee, String teamNum, String provinceCode, int flowAdd);

  public void updateFlow(String teamNum, String provinceCode);
}
