package com.valbevan.fusionreactor.toolkit.thread.management;

/**
 * Management interface of the FusionReactor thread group, read through JMX.
 */
public interface FusionReactorThreadGroupMXBean {

    /**
     * @return the name of the thread group
     */
    public String getName();

    /**
     * @return the estimated number of live threads in the group and its sub groups
     */
    public int getActiveCount();

    /**
     * @return the estimated number of live sub groups
     */
    public int getActiveGroupCount();

    /**
     * @return the names of the live threads in the group and its sub groups
     */
    public String[] getThreadNames();
}
