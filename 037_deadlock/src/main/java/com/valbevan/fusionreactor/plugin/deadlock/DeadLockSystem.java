/*
 * Tracks which thread ids are deadlocked across polls and tells registered observers what changed.
 * Each poll's ids are compared against a DeadLockUpdates holder. Ids not seen before are appended
 * and announced. Tracked ids absent from the poll move to the holder's gone list, are announced,
 * and then that list is cleared. Every observer is handed the same holder object.
 */
package com.valbevan.fusionreactor.plugin.deadlock;

import java.util.ArrayList;
import java.util.List;

public class DeadLockSystem implements DeadLockSubject {

    private DeadLockUpdates deadLockUpdates;
    private List theObservers = new ArrayList();

    public DeadLockSystem() {
        this.deadLockUpdates = new DeadLockUpdates();
    }

    /**
     * Seeds tracking from a first scan and notifies of new deadlocks even when the array is empty;
     * ids are added without a duplicate check, so it suits an empty holder.
     */
    public void setDeadLockList(long[] deadlocks) {
        for (int i = 0; i < deadlocks.length; i++) {
            this.deadLockUpdates.addNewDeadLocks(new DeadLockInfo(deadlocks[i]));
        }
        notifiyObserversOfNewDeadLocks();
    }

    /**
     * Adds before removing. For example, with {5, 7} tracked and a poll of {7, 9}, 9 is added and
     * announced, then 5 moves to the gone list and is announced. An empty array marks the tracked
     * entries as gone.
     */
    public void updateDeadlocks(long[] deadlocks) {
        ArrayList dl = longArrayToList(deadlocks); // turn the long array to list of longs.
        if (checkForNewDeadlocks(dl)) { // check for new deadlocks
            // items have been added
            notifiyObserversOfNewDeadLocks();
        }
        if (checkForDeadDeadlocks(dl)) { // check for old deadlocks that arent around anymore.
            // items have been removed
            notifiyObserversOfDeadDeadLocks();
        }

    }

    private void notifiyObserversOfNewDeadLocks() {
        for (int i = 0; i < theObservers.size(); i++) {
            ((DeadLockObserver)theObservers.get(i)).updateNewDeadLocks(this.deadLockUpdates);
        }
    }

    private void notifiyObserversOfDeadDeadLocks() {
        for (int i = 0; i < theObservers.size(); i++) {
            ((DeadLockObserver)theObservers.get(i)).updateDeadDeadLocks(this.deadLockUpdates);
        }

        // Cleared only after the observers have read it, so the next dead-deadlock event lists
        // only that poll's removals.
        this.deadLockUpdates.clearDeadDeadLocks(); // empty the list.
    }

    /**
     * Collects first and removes afterwards so the holder's list is not shrunk while being
     * indexed.
     */
    private boolean checkForDeadDeadlocks(ArrayList deadlocks) {
        boolean update = false;
        ArrayList toRemove = new ArrayList();
        for (int i = 0; i < this.deadLockUpdates.getNewDeadLockListSize(); i++) {
            Long dl = new Long(((DeadLockInfo)this.deadLockUpdates.getNewDeadLock(i))
                .getThreadID());

            if (!deadlocks.contains(dl)) {
                toRemove.add((DeadLockInfo)this.deadLockUpdates.getNewDeadLock(i));
                update = true;
            }
        }
        
        if(update) {
            removeDeadDeadLocks(toRemove);
        }
        
        return update;
    }
    
    private void removeDeadDeadLocks(ArrayList toRemove) {
        
        for(int i = 0; i < toRemove.size(); i++) {
            this.deadLockUpdates.removeNewDeadLock((DeadLockInfo)toRemove.get(i));
        }
    }

    private boolean checkForNewDeadlocks(ArrayList deadlocks) {
        boolean update = false;
        for (int i = 0; i < deadlocks.size(); i++) {
            if (!(this.deadLockUpdates.containsNewDeadLock(deadlocks.get(i)))) {
                update = true;
                this.deadLockUpdates.addNewDeadLocks(new DeadLockInfo(((Long)deadlocks.get(i))
                    .longValue()));

            }
        }

        return update;
    }

    private ArrayList longArrayToList(long[] array) {
        ArrayList list = new ArrayList();
        for (int i = 0; i < array.length; i++) {
            list.add(Long.valueOf(array[i]));
        }

        return list;
    }

    @Override
    public String toString() {
        return this.deadLockUpdates.toString();
    }

    @Override
    public void addObserver(DeadLockObserver o) {
        theObservers.add(o);
    }

    @Override
    public void removeObserver(DeadLockObserver o) {
        theObservers.remove(o);
    }

    public List getCurrentDeadLocks() {
        return this.deadLockUpdates.getNewDeadLocksList();
    }
}
