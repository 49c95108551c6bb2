/*
 * An OSGi service that decides which threads are eligible. It rejects threads in the FusionReactor
 * thread group, unless the system property turns that check off, and threads whose name is in an
 * ignore set that starts with the signal dispatcher.
 */
package com.valbevan.fusionreactor.plugin.jvmti.impl;

import com.valbevan.fusionreactor.plugin.jvmti.IThreadFilter;
import com.valbevan.fusionreactor.toolkit.thread.FusionReactorThreadGroup;

import java.util.HashSet;
import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Service;

@Component(immediate=true, policy = ConfigurationPolicy.IGNORE)
@Service(IThreadFilter.class)
public class DefaultThreadFilter implements IThreadFilter {

    /**
     * Read once at class load, so any value other than a case-insensitive "true" disables the
     * group check for the life of the class.
     */
    public static final boolean FILTER_FR_THREAD_GROUP = Boolean.valueOf(
        System.getProperty("fr.jvmti.thread.group.filter", "true")).booleanValue();

    protected Set<String> ignoredNames = new HashSet<String>();

    public DefaultThreadFilter() {
        ignoredNames.add("Signal Dispatcher");
    }

    @Override
    public boolean isAllowedThread(Thread t) {
        if (FILTER_FR_THREAD_GROUP && FusionReactorThreadGroup.getThreadGroup().contains(t)) {
            return false;
        }
        // Names are matched exactly, by set lookup.
        if (ignoredNames.contains(t.getName())) {
            return false;
        }
        return true;
    }


}
