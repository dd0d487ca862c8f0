/*
 * Holds one encoded result: a check status, the code text, an optional delay in milliseconds and
 * an optional follow-on EncodedData, so results can be chained.
 */
package com.zentetec.encode;

public class EncodedData
{
  private String[] statusInfos = new String[] { "编码正确", "终端不支持或不需要该功能！", "控制参数错误！", "编码错误！" };

  private int check;

  private String code;

  private long delay; // 要求 收到消息后delay毫秒 再发送

  private EncodedData addEncodedData = null;

  public EncodedData(int check, String code)
  {
    this.check = check;
    this.code = code;
  }

  public int getCheck()
  {
    return this.check;
  }

  /**
   * check is used directly as the array index, so it must be 0 to 3; for example check 3 returns
   * the fourth message, and any other value throws ArrayIndexOutOfBoundsException.
   */
  public String getStatusInfo()
  {
    return statusInfos[check];
  }

  public String getCode()
  {
    return this.code;
  }

  public EncodedData getAddEncodedData()
  {
    return this.addEncodedData;
  }

  public void setAddEncodedData(EncodedData addEncodedData)
  {
    this.addEncodedData = addEncodedData;
  }

  public long getDelay()
  {
    return delay;
  }

  public void setDelay(long delay)
  {
    this.delay = delay;
  }
}
