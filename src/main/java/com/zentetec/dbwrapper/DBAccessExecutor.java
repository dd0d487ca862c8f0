package com.zentetec.dbwrapper;

/**
 * execute returns nothing, so the callback must keep any results itself.
 */
public interface DBAccessExecutor
{
  /**
   * 执行行为类回调的方法。先调用{@linkplain DBAccessCallable#prepareAndInputOutParamSetting(Connection)}
   * 准备statement并设置输入参数，然后执行statement所有返回的结果。执行statement，查询全部记录，读取查询的输出参数
   * 
   * @param cb 一个实现了 {@linkplain DBAccessCallable} 接口的行为类
   */
  public void execute(DBAccessCallable cb);
}
