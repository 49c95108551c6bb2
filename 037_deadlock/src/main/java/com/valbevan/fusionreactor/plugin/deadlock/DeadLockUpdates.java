/*
 * Holds two lists of DeadLockInfo: the deadlocks currently tracked and those that have just gone.
 * Lookups and removals match on thread id. Callers pass a Long to look up and a DeadLockInfo to
 * remove; any other type fails with ClassCastException. Removing moves the entry into the gone
 * list, which stays filled until clearDeadDeadLocks.
 */
package com.valbevan.fusionreactor.plugin.deadlock;

import java.util.ArrayList;
import java.util.List;

public class DeadLockUpdates {

    private List newDeadLocks;
    private List deadDeadLocks;

    public DeadLockUpdates() {
        newDeadLocks = new ArrayList();
        deadDeadLocks = new ArrayList();
    }

    public void addNewDeadLocks(Object value) {
        newDeadLocks.add(value);
    }
    public boolean containsNewDeadLock(Object value) {
        long val = ((Long)value).longValue();
        for (int i = 0; i < newDeadLocks.size(); i++) {
            long threadId = ((DeadLockInfo)newDeadLocks.get(i)).getThreadID();
            if (threadId == val) {
                return true;
            }
        }
        return false;
    }
    public Object getNewDeadLock(int i) {
        return newDeadLocks.get(i);
    }

    public int getNewDeadLockListSize() {
        return newDeadLocks.size();
    }
    
    /**
     * Removes entries by thread id, not by object identity; each removed entry moves to the list
     * of ones that have gone.
     */
    public void removeNewDeadLock(Object value) {
        long removedThreadId = ((DeadLockInfo)value).getThreadID(); //get the passed thread id;
        for(int i = 0; i < newDeadLocks.size(); i++) {
            long threadId = ((DeadLockInfo)newDeadLocks.get(i)).getThreadID();

            if(removedThreadId == threadId) {
                deadDeadLocks.add(newDeadLocks.remove(i));
            }
        }
    }

    public void clearDeadDeadLocks() {
        deadDeadLocks.clear();
    }

    /**
     * Returns the live list itself, not a copy, so changes through it alter the tracked set; the
     * cast holds because the constructor makes an ArrayList.
     */
    public ArrayList getNewDeadLocksList() {
        return (ArrayList)this.newDeadLocks;
    }

    public ArrayList getdeadDeadLocksList() {
        return (ArrayList)this.deadDeadLocks;
    }
}
