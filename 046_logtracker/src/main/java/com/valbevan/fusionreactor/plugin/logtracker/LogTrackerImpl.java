/*
 * Fans each error, warn and fatal call out to every registered ILogTrackerListener, passing the
 * matching LEVEL and the unchanged argument array.
 */
package com.valbevan.fusionreactor.plugin.logtracker;

import java.management.fusionreactor.ILogTracker;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LogTrackerImpl implements ILogTracker {

    /**
     * Copy-on-write lets fireLogEvent iterate while listeners are added or removed on other
     * threads; each loop sees the list as it stood when iteration began.
     */
    private final List<ILogTrackerListener> listeners = new CopyOnWriteArrayList<ILogTrackerListener>();

    public LogTrackerImpl() {
        super();
    }


    @Override
    public void error(Object ...args) {
        fireLogEvent(ILogTrackerListener.LEVEL.ERROR,args);


    }

    @Override
    public void warn(Object ...args) {
        fireLogEvent(ILogTrackerListener.LEVEL.WARN,args);

    }

    @Override
    public void fatal(Object ... args) {
        fireLogEvent(ILogTrackerListener.LEVEL.FATAL,args);

    }

    public void addListener(ILogTrackerListener listener) {
        listeners.add(listener);

    }

    public void removeListener(ILogTrackerListener listener) {
        listeners.remove(listener);

    }

    private void fireLogEvent(ILogTrackerListener.LEVEL level,Object ...args){
        for (ILogTrackerListener listener : listeners) {
            listener.log(level ,args);
        }
    }
}
