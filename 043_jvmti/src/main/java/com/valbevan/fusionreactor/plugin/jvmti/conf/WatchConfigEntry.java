package com.valbevan.fusionreactor.plugin.jvmti.conf;

import com.google.gson.annotations.Expose;

/**
 * One watch expression shown beside the variables of a paused thread; the id stays the same when
 * the expression is edited.
 */
public class WatchConfigEntry {

    @Expose
    private final long id;
    @Expose
    private final String watch;

    /**
     * Constructor for GSON, Never use this.
     */
    private WatchConfigEntry() {
        id = -1;
        watch = "";
    }

    public WatchConfigEntry(long id, String watch) {
        if (watch == null) {
            throw new IllegalArgumentException("watch is null");
        }
        this.id = id;
        this.watch = watch;
    }

    public long getId() {
        return id;
    }

    public String getWatch() {
        return watch;
    }

    @Override
    public String toString() {
        return "Watch " + id + ":" + watch;
    }
}
