package com.valbevan.fusionreactor.fac;

import com.valbevan.fusionreactor.core.FusionReactor;

/**
 * Hands the log folders left behind by earlier runs to the scheduler for rotation (see
 * {@link FusionReactor#cleanOldLogFolders()}). Run on its own thread at startup, after a short
 * pause so the scheduler is up.
 */
public class OldLogFolderRotater implements Runnable {

    /** Pause before looking for old folders, in milliseconds. */
    private static final long DELAY = 10000L;

    public void run() {
        try {
            Thread.sleep(DELAY);
        } catch (InterruptedException e) {
            return;
        }
        FusionReactor.cleanOldLogFolders();
    }
}
