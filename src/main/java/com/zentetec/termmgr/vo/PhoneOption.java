/*
 * Fixed set of three phone options (LIMITED, NOLIMITED, FORBID), each one shared instance whose
 * code indexes the static instances array.
 */
package com.zentetec.termmgr.vo;

import java.io.Serializable;

/**
 * 电话选项
 * 
 */
public class PhoneOption implements Serializable {

    private static int count = 3;
    private int __value;
    private static PhoneOption[] instances = new PhoneOption[count];
    
    public int value() 
    {
        return __value;
    }
    
    public static PhoneOption from_int(int value) 
    {
        // Codes 0 to 2 return the matching constant; anything else, such as 3 or -1, returns null.
        if (value >= 0 && value < count)
            return instances[value];
        else
            return null;
    }
   
    public static final int _LIMITED  = 0;
    public static final PhoneOption LIMITED = new PhoneOption(_LIMITED);
    
    public static final int _NOLIMITED  = 1;
    public static final PhoneOption NOLIMITED = new PhoneOption(_NOLIMITED);
    
    public static final int _FORBID  = 2;
    public static final PhoneOption FORBID = new PhoneOption(_FORBID);
    
    protected PhoneOption (int value) 
    {  
        __value = value;
        // Needs instances allocated before the constants run this constructor.
        instances[__value] = this; 
    }
}
