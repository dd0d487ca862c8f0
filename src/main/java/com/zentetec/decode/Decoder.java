package com.zentetec.decode;

import com.zentetec.msg.TermMsg;

/**
 * 接收数据的平台提供的普通解码接口
 * 
 * 
 */
public interface Decoder
{

  /**
   * 解码标准接收数据
   * 
   * @param termMsg
   */
  public void decode(TermMsg termMsg);

  /**
   * 获取当前地理位置的对应的详细地址描述
   * @param termMsg
   * @return
   */
  public String getResponse(TermMsg termMsg);
}
