// Stand-in for the GIS engine's exception (com.jgis.JGISException, not served by any registry).
package com.jgis;

public class JGISException extends Exception {
	public JGISException(String message) {
		super(message);
	}
}
