package com.zentetec.dbwrapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * 定义操作的接口
 * 
 */
public interface DBAccessCallable
{

  /**
   * 准备statement并设置输入参数
   * 
   * @param con 当前连接
   * @return 填写完成参数的statement
   */
  PreparedStatement prepareAndInputOutParamSetting(Connection con) throws Exception;

  /**
   * 查询结果的输出参数。
   * 
   * @param startStmt 参见 {@linkplain java.sql.CallableStatement#registerOutParameter(int, int)}
   * @param rs 查询的ResultSet
   */
  void drawOutputParam(PreparedStatement startStmt, ResultSet rs) throws Exception;

}
