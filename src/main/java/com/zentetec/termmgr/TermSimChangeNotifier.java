/*
 * Callback contract for reporting that a SIM number changed.
 */
package com.zentetec.termmgr;

public abstract interface TermSimChangeNotifier
{
  public abstract void sendSimChangeNotification(String oldSim, String newSim);
}
