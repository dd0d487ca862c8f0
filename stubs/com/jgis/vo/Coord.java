// Stand-in for the GIS engine's coordinate (com.jgis.vo.Coord, not served by any registry).
package com.jgis.vo;

public class Coord {
	public final double longitude;
	public final double latitude;

	public Coord(double longitude, double latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
	}
}
