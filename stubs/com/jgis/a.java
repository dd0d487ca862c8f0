// Stand-in for the GIS engine's entry point (com.jgis, not served by any registry): a.i() gives
// the engine, l() its map query.
package com.jgis;

public class a {
	private static final a engine = new a();
	private final QueryMap queryMap = new QueryMap();

	public static a i() {
		return engine;
	}

	public QueryMap l() {
		return queryMap;
	}
}
