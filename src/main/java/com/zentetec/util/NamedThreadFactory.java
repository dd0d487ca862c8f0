/*
 * ThreadFactory that puts every new thread in one given group and names it after that group.
 */
package com.zentetec.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 命名线程工厂
 * 
 *
 */
public class NamedThreadFactory implements ThreadFactory {
	AtomicInteger threadCounter = null;
	ThreadGroup threadGroup = null;
	
	/**
	 * 
	 * @param threadGroup ThreadGroup
	 * @param threadCounter AtomicInteger
	 */
	public NamedThreadFactory(ThreadGroup threadGroup, AtomicInteger threadCounter)
	{
		this.threadGroup = threadGroup;
		this.threadCounter = threadCounter;
	}
	
	/**
	 * 
	 * @param runnable runnable
	 * @return Thread
	 */
    public Thread newThread(Runnable runnable) {
        // Names read group name, dash, counter value, e.g. group "worker" with counter 4 gives
        // "worker-4"; the counter is passed in, so factories can share one numbering.
        return new Thread(this.threadGroup, runnable, this.threadGroup.getName() + "-" + this.threadCounter.getAndIncrement());
    }
}
