package com.valbevan.fusionreactor.plugin.profile.sampler;

import java.lang.management.LockInfo;

/**
 * A representation of a lock.
 */
public class LockTime {
    private final int hash;
    private final String classname;

    /**
     * Create a new LockTime
     *
     * @param lockInfo the lock info
     */
    public LockTime(final LockInfo lockInfo) {
        hash = lockInfo.getIdentityHashCode();
        classname = lockInfo.getClassName();
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof LockTime) {
            final LockTime other = (LockTime) obj;
            // Two locks are equal only when both the identity hash and the class name match, since
            // identity hashes alone can collide between objects.
            return other.hash == hash && other.classname.equals(classname);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal locks always produce equal hash codes.
        int h = 3;
        h = 11 * h + this.hash;
        h = 11 * h + (this.classname != null ? this.classname.hashCode() : 0);
        return h;
    }

    /**
     * Get the hash of the lock.
     *
     * @return the hash
     */
    public int getHash() {
        return hash;
    }

    /**
     * Get the class name for this lock.
     *
     * @return the class name
     */
    public String getClassname() {
        return classname;
    }
}
