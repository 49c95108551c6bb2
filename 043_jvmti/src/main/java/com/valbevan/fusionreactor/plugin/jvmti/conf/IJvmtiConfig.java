package com.valbevan.fusionreactor.plugin.jvmti.conf;

import java.util.Collection;

/**
 * The debugger's settings. Changes are stored at once; switching the debugger on or off sends an
 * ActivationEvent and a new step duration a MaxStepDurationConfigEvent.
 */
public interface IJvmtiConfig {

    /**
     * Whether the debugger's hooks are active.
     */
    boolean isEnabled();

    void setEnabled(boolean enabled);

    /**
     * The most threads that may be paused at once; a negative value means no limit.
     */
    int getMaxPausedThreads();

    void setMaxPausedThreads(int maxPausedThreads);

    /**
     * The longest a step may run before it is aborted, in seconds.
     */
    int getMaxStepDuration();

    void setMaxStepDuration(int maxStepDuration);

    /**
     * How often a breakpoint made by clicking in the source margin fires; -1 means always.
     */
    int getUIBreakpointFireCount();

    void setUIBreakpointFireCount(int fireCount);

    /**
     * How long a breakpoint made by clicking in the source margin pauses, in milliseconds; -1
     * means until resumed.
     */
    int getUIBreakpointTimeout();

    void setUIBreakpointTimeout(int timeout);

    /**
     * The watch expressions, in the order they were added.
     */
    Collection<WatchConfigEntry> getWatches();

    WatchConfigEntry addWatch(String watch);

    /**
     * Replaces the expression of a watch; returns false when no watch has the id.
     */
    boolean updateWatch(long id, String watch);

    /**
     * Returns false when no watch has the id.
     */
    boolean removeWatch(long id);
}
