/*
 * Registration side of the observer pattern, letting observers join or leave deadlock
 * notifications.
 */
package com.valbevan.fusionreactor.plugin.deadlock;

public interface DeadLockSubject 
{
	public void addObserver(DeadLockObserver o);
	public void removeObserver(DeadLockObserver o);
}
