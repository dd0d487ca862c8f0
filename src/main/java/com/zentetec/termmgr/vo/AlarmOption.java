/*
 * Fixed set of three alarm settings, each a single shared instance whose int code maps back to it
 * through from_int. Each constructor call stores the new instance in instances at its own code.
 */
package com.zentetec.termmgr.vo;

import java.io.Serializable;

/**
 * 报警开启选项
 * 
 */
 public final class AlarmOption implements Serializable 
{
	/**
	 * 实例数量
	 */
    private static int count = 3;
    /**
     * 数值
     */
    private int __value;
    /**
     * 实例状态
     */
    private static AlarmOption[] instances = new AlarmOption[count];
    
    public int value() 
    {
        return __value;
    }
    
    public static AlarmOption from_int(int value) 
    {
        if (value >= 0 && value < count)
            return instances[value];
        else
            return null;
    }
    
    public static final int _RELIEVE  = 0;
    public static final AlarmOption RELIEVE = new AlarmOption(_RELIEVE);
    
    public static final int _ENABLE  = 1;
    public static final AlarmOption ENABLE = new AlarmOption(_ENABLE);
    
    public static final int _DISABLE  = 2;
    public static final AlarmOption DISABLE = new AlarmOption(_DISABLE);
    
    protected AlarmOption (int value) 
    {  
        __value = value;
        // Works only because instances is declared, and so allocated, before the constants that
        // run this constructor; each code must stay below count.
        instances[__value] = this; 
    }
}
