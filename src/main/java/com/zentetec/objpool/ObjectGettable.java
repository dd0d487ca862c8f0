package com.zentetec.objpool;

/**
 * Some class that implement from this interface can get resource object.
 *
 */
public interface ObjectGettable {
	/**
	 * Get a resource object that will used by caller.
	 */
	Object getObj();
}
