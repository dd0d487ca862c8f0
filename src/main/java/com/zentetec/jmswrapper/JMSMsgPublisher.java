package com.zentetec.jmswrapper;

/**
 * Callers fill the MapMessage through a JMSMsgAssemble rather than building it themselves.
 */
public interface JMSMsgPublisher
{
  /**
   * 发布信息
   * 
   * @param msgAssemble 发布信息的委托，通过它给message对象添加发布的bean
   */
  public void publish(JMSMsgAssemble msgAssemble);
}
