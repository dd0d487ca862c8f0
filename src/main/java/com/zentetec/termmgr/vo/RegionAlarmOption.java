/*
 * Five region alarm modes, each a shared instance registered by code 0 to 4 in the static
 * instances array; from_int turns a received code back into that instance.
 */
package com.zentetec.termmgr.vo;

import java.io.Serializable;

public class RegionAlarmOption implements Serializable 
{

    private static int count = 5;
    private int __value;
    private static RegionAlarmOption[] instances = new RegionAlarmOption[count];
   
    public int value() 
    {
        return __value;
    }
   
    public static RegionAlarmOption from_int(int value) 
    {
        // Out-of-range codes give null, so callers must check before calling value().
        if (value >= 0 && value < count)
            return instances[value];
        else
            return null;
    }
    
    public static final int _INWARN  = 0;
    public static final RegionAlarmOption INWARN = new RegionAlarmOption(_INWARN);
    
    public static final int _OUTWARN  = 1;
    public static final RegionAlarmOption OUTWARN  = new RegionAlarmOption(_OUTWARN);

    public static final int _ALLWARN  = 2;
    public static final RegionAlarmOption ALLWARN  = new RegionAlarmOption(_ALLWARN);
    
    public static final int _IN_CONTINUE_WARN  = 3;
    public static final RegionAlarmOption IN_CONTINUE_WARN  = new RegionAlarmOption(_IN_CONTINUE_WARN);

    public static final int _OUT_CONTINUE_WARN  = 4;
    public static final RegionAlarmOption OUT_CONTINUE_WARN  = new RegionAlarmOption(_OUT_CONTINUE_WARN);
    
    /**
     * Adding a mode means raising count too, otherwise the array store below throws
     * ArrayIndexOutOfBoundsException during class initialization.
     */
    protected RegionAlarmOption (int value) 
    {  
        __value = value;
        instances[__value] = this; 
    }
}
