/*
 * Blocking FIFO of commands: producers put, consumer threads block in take until an item arrives,
 * and shutdown makes takers throw until restart is called.
 */
package com.zentetec.util;

import java.util.LinkedList;

/**
 * 指令队列
 * 
 *
 */
public class MessageQueue {
	/**
	 * 指令序列
	 */
	private LinkedList items = new LinkedList();
	boolean exitFlag = false;
	
	public MessageQueue() {
	}
	
	public synchronized void put(Object value) {
		items.addLast(value);
		notify();
	}
	
	public synchronized void shutdown() {
		exitFlag = true;
		notifyAll();
	}
	
	public synchronized void restart() {
		exitFlag = false;
	}
	
	public Object take() {
		Object value = null;
		synchronized (this) {
			// Loops because wait can return without a new item; interrupts are swallowed and
			// waiting resumes.
			while (isEmpty()) {
				if (exitFlag) {
					throw new RuntimeException("pluse for thread exit!");
				}
				try {
					wait();
				} catch (InterruptedException ex) {
				}
			}
			// Checked again after items arrive, so a shut-down queue refuses even pending items.
			if (exitFlag) {
				throw new RuntimeException("pluse for thread exit!"); 
			}
			value = items.removeFirst();
		}
		return value;
	}
	
	public synchronized boolean isEmpty() {
		if (items.size() == 0)
			return true;
		return false;
	}
	
	public synchronized void clear() {
		items.clear();
	}
	
	public synchronized int indexOf(Object item) {
		return items.indexOf(item);
	}
	
	public synchronized int size() {
		return items.size();
	}
}
