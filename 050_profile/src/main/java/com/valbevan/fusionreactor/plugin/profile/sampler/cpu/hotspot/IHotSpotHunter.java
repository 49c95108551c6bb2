/*
 * Declares the hotspot sampler contract; in HotSpotHunter, update samples all threads and the
 * getters merge per-method counters.
 */
package com.valbevan.fusionreactor.plugin.profile.sampler.cpu.hotspot;

import com.valbevan.fusionreactor.plugin.profile.sampler.MethodCall;

import java.util.Collection;
import java.util.Map;

public interface IHotSpotHunter {

    void update();

    /**
     * In HotSpotHunter this only sets a flag, and stored stacks are dropped at the next thread
     * update.
     */
    void clear();

    Map<MethodCall, MethodContext> getMethods();

    Map<MethodCall, MethodContext> getMethodsByThreadId(long threadId);

    Collection<StackContext> getStacks();

    int getTotalFrameCount();

    double getTotalSelfTimeInMillis();

    double getTotalDeltaSelfTimeInMillis();

    double getTotalSelfCpuTimeInMillis();

    double getTotalDeltaSelfCpuTimeInMillis();

}
