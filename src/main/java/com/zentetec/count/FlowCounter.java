package com.zentetec.count;

/**
 * Adds bytes in or out to an id's count; updateFlow writes an id's count, under simNum if given.
 */
public interface FlowCounter 
{
  public void addFlow(String id, boolean isIn, String userName, String userIp, int bytes);

  public void updateFlow(String id, String simNum);
}
