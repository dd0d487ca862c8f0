package com.zentetec.objpool;

/**
 * Some class that implement from this interface can return some Object.
 * 
 *
 */
public interface ObjectPuttable {
	/**
	 * Return some Object, then other clients can get this Object again.
	 * 
	 * @param obj Object
	 */
	void putObj(Object obj);
}
