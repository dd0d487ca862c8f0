package com.zentetec.objpool;

/**
 * The controller for ObjectPool
 *
 */
public interface ObjectPoolController {
	/**
	 * Plus the ObjectPool
	 */
	void pluse();
	
	/**
	 * Reset the ObjectPool, then it can be used again.
	 */
	void reset();
}
