package com.zentetec.jmswrapper;

import javax.jms.MapMessage;

/**
 * JMSMsgPublisher的委托，用于组装发布的信息
 * 
 * 
 */
public interface JMSMsgAssemble
{

  /**
   * 给message对象添加发布的bean
   * 
   * @param message 发布信息的载体
   */
  public void assemblyMsg(MapMessage message);
}
