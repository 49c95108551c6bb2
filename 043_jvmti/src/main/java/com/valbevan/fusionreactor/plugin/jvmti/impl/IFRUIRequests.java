/*
 * Supplies the threads currently serving FusionReactor UI requests.
 */
package com.valbevan.fusionreactor.plugin.jvmti.impl;

import java.util.Collection;

public interface IFRUIRequests {
    public Collection<Thread> listRunningFRRequests();
}
