/*
 * A serializable rectangle in degrees: north and south are its latitude bounds and west and east
 * its longitude bounds, passed in that order.
 */
package com.zentetec.termmgr.vo;

import java.io.Serializable;

/**
 * 矩形区域，边界为经纬度(度)
 */
public class Region implements Serializable {
    public double north;
    public double west;
    public double south;
    public double east;

    public Region(double north, double west, double south, double east) {
        this.north = north;
        this.west = west;
        this.south = south;
        this.east = east;
    }
}
