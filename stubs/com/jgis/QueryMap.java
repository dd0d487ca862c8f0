// Stand-in for the GIS engine's map query (com.jgis.QueryMap, not served by any registry): with no
// map data it describes a position by its coordinate alone.
package com.jgis;

import com.jgis.vo.Coord;

public class QueryMap {
	public String getLocationDesc(Coord coord) throws JGISException {
		return String.format("%s%.4f,%s%.4f", coord.longitude < 0 ? "W" : "E", Math.abs(coord.longitude),
				coord.latitude < 0 ? "S" : "N", Math.abs(coord.latitude));
	}
}
