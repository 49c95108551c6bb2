/*
 * Callbacks a subject fires when deadlocks appear or go, each receiving the shared update holder.
 */
package com.valbevan.fusionreactor.plugin.deadlock;

public interface DeadLockObserver 
{
	void updateNewDeadLocks(DeadLockUpdates deadlocks);
	void updateDeadDeadLocks(DeadLockUpdates deadLockUpdates);
}
