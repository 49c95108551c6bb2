package com.valbevan.fusionreactor.core.universalProcessor;

import com.valbevan.fusionreactor.core.FusionReactor;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Keeps one timer per login channel and blocks login attempts once the configured number of
 * failures ("authentication.occurrences", 3 by default) fall inside the configured time window
 * ("authentication.timeout", 5000 ms by default).
 */
public class AuthenticationTimer {

    private static final HashMap timers = new HashMap();

    private final LinkedList failures = new LinkedList();

    private final String channelName;

    private final int occurrences;

    private final long timeout;

    private AuthenticationTimer(int occurrences, long timeout, String channelName) {
        this.occurrences = occurrences;
        this.timeout = timeout;
        this.channelName = channelName;
    }

    /**
     * Returns the timer of a channel. The limits are read from the configuration when the
     * channel's timer is first made.
     *
     * @param channelName the login channel, for example "UI_LOGIN"
     * @return the channel's timer
     */
    public static AuthenticationTimer instance(String channelName) {
        synchronized (timers) {
            AuthenticationTimer timer = (AuthenticationTimer) timers.get(channelName);
            if (timer == null) {
                int occurrences = FusionReactor.configuration.getIntValue("authentication.occurrences", 3);
                long timeout = FusionReactor.configuration.getLongValue("authentication.timeout", 5000L);
                timer = new AuthenticationTimer(occurrences, timeout, channelName);
                timers.put(channelName, timer);
            }
            return timer;
        }
    }

    /**
     * Records a failed login attempt.
     */
    public synchronized void recordFailure(String user, String password, InetAddress address) {
        failures.add(new FailureRecord(user, address, System.currentTimeMillis()));
        // Only the newest failures are needed to decide whether an attempt may be made.
        while (failures.size() > occurrences) {
            failures.removeFirst();
        }
    }

    /**
     * @return true if fewer than the configured number of failures happened within the time window
     */
    public synchronized boolean canAttempt() {
        long cutoffTime = System.currentTimeMillis() - timeout;
        int n = 0;
        for (ListIterator iter = failures.listIterator(); iter.hasNext();) {
            FailureRecord rec = (FailureRecord) iter.next();
            if (rec.time > cutoffTime) {
                n++;
            }
        }
        return n < occurrences;
    }

    private class FailureRecord {

        private final String user;

        private final InetAddress address;

        private final long time;

        FailureRecord(String user, InetAddress address, long time) {
            this.user = user;
            this.address = address;
            this.time = time;
        }

        public String toString() {
            return "Login Failure (Channel: " + channelName + ") [user=" + user + ", address=" + address + "]";
        }
    }
}
