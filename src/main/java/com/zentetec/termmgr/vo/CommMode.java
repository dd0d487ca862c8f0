/*
 * Two communication modes, DDN and SERIAL, as shared instances indexed by code; from_int returns
 * null for codes outside 0 to 1.
 */
package com.zentetec.termmgr.vo;

/**
 * 通信方式
 * 
 *
 */
 public final class CommMode 
{
    private static int count = 2;
    private int value;
    private static CommMode[] instances = new CommMode[count];

    public int value() 
    {
        return value;
    }

    public static CommMode from_int(int value) 
    {
        if (value >= 0 && value < count)
            return instances[value];
        else
            return null;
    }

    public static final int _DDN = 0;
    public static final CommMode DDN = new CommMode(_DDN);
   
    public static final int _SERIAL = 1;
    public static final CommMode SERIAL = new CommMode(_SERIAL);
   
    protected CommMode (int value) 
    {  
        this.value = value;
        // Relies on instances being created earlier in static order than DDN and SERIAL.
        instances[this.value] = this;
    }
}
