/*
 * A serializable route point that keeps longitude and latitude in degrees as public mutable
 * fields, with longitude first.
 */
package com.zentetec.termmgr.vo;

import java.io.Serializable;

/**
 * 路线上的一个点，经纬度(度)
 */
public class Position implements Serializable {
    public double longitude;
    public double latitude;

    public Position(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }
}
