package com.zentetec.util;

public class StringTriple {
    public String first = "";
    public String second = "";
    public String third = "";

    /**
     * Package-private, so only classes in com.zentetec.util can construct it.
     */
    StringTriple(String first, String second, String third) {
        this.first = first;
        this.second = second;
        this.third = third;   
    }
}
