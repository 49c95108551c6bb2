package com.valbevan.fusionreactor.gcs.client.impl.push.datapack;

import java.util.ArrayList;
import java.util.List;

import org.osgi.service.log.LogService;

/**
 * A named point in time of a datapack run, for timing the steps of the run in the debug log.
 */
public class Checkpoint {

    private final String name;
    private final long time;

    public Checkpoint(String name) {
        this.name = name;
        this.time = System.currentTimeMillis();
    }

    public String getName() {
        return name;
    }

    public long getTime() {
        return time;
    }

    /**
     * Logs the checkpoints at debug level, each with the ms since the one before, then empties
     * the list so the next run starts afresh.
     *
     * @param log         the log service
     * @param checkpoints the checkpoints, oldest first
     */
    public static void log(LogService log, List<Checkpoint> checkpoints) {
        List<Checkpoint> copy;
        synchronized (checkpoints) {
            copy = new ArrayList<Checkpoint>(checkpoints);
            checkpoints.clear();
        }
        if (copy.isEmpty()) {
            return;
        }
        long first = copy.get(0).time;
        long previous = first;
        StringBuilder sb = new StringBuilder("Datapack run checkpoints:");
        for (Checkpoint checkpoint : copy) {
            sb.append("\n  +").append(checkpoint.time - previous).append("ms ").append(checkpoint.name);
            previous = checkpoint.time;
        }
        sb.append("\n  total ").append(previous - first).append("ms");
        log.log(LogService.LOG_DEBUG, sb.toString());
    }

    @Override
    public String toString() {
        return "Checkpoint{" + name + " @" + time + "}";
    }
}
