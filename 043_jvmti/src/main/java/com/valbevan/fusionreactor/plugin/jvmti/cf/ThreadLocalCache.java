package com.valbevan.fusionreactor.plugin.jvmti.cf;

import java.lang.reflect.Field;

/**
 * The thread local maps of one thread, taken so that they can be put onto another thread: CFML
 * engines keep the request state in thread locals, so reading a paused request's scopes from
 * another thread needs that thread to see the paused thread's thread locals for a while. When the
 * JVM does not allow the maps to be reached, the cache is empty and applying it changes nothing.
 */
public class ThreadLocalCache {

    private static final Field THREAD_LOCALS;
    private static final Field INHERITABLE_THREAD_LOCALS;

    static {
        Field threadLocals = null;
        Field inheritable = null;
        try {
            threadLocals = Thread.class.getDeclaredField("threadLocals");
            inheritable = Thread.class.getDeclaredField("inheritableThreadLocals");
            threadLocals.setAccessible(true);
            inheritable.setAccessible(true);
        } catch (Exception e) {
            // not reachable on this JVM (e.g. java.lang not opened)
            threadLocals = null;
            inheritable = null;
        }
        THREAD_LOCALS = threadLocals;
        INHERITABLE_THREAD_LOCALS = inheritable;
    }

    private final boolean available;
    private final Object threadLocals;
    private final Object inheritableThreadLocals;

    private ThreadLocalCache(boolean available, Object threadLocals, Object inheritableThreadLocals) {
        this.available = available;
        this.threadLocals = threadLocals;
        this.inheritableThreadLocals = inheritableThreadLocals;
    }

    /**
     * Takes the thread local maps of a thread.
     */
    public static ThreadLocalCache get(Thread thread) {
        if (thread == null || THREAD_LOCALS == null) {
            return new ThreadLocalCache(false, null, null);
        }
        try {
            return new ThreadLocalCache(true, THREAD_LOCALS.get(thread), INHERITABLE_THREAD_LOCALS.get(thread));
        } catch (Exception e) {
            return new ThreadLocalCache(false, null, null);
        }
    }

    /**
     * Puts these maps onto the thread and returns the maps it had before, so that they can be put
     * back.
     */
    public ThreadLocalCache applyTo(Thread thread) {
        ThreadLocalCache previous = get(thread);
        if (available && previous.available) {
            try {
                THREAD_LOCALS.set(thread, threadLocals);
                INHERITABLE_THREAD_LOCALS.set(thread, inheritableThreadLocals);
            } catch (Exception e) {
                return new ThreadLocalCache(false, null, null);
            }
        }
        return previous;
    }
}
