package com.valbevan.fusionreactor.logging;

import java.util.TimerTask;
import java.util.Vector;

/**
 * Performs automatic log rotation and archival.
 */
public class LogRotateTimerTask extends TimerTask {

	/** Whether the archive URL is passed on when rotating. */
	private boolean fadcActive;
	/** Whether periodic log rotation is enabled. */
	private boolean logRotateActive;
	/** If <code>logRotateActive</code>, the rotation period in minutes (0 rotates on every run). */
	private int logRotateInterval;
	
	/** Synchronization object to guard against concurrent log rotate and archives. */
	private static Object logRotateSynchronzierObject = new Object();

	private String fadcUrl;
	private String retentionDays;
	private String cfcPath;
	private boolean includeCf;

	public LogRotateTimerTask(boolean logRotateActive, int logRotateInterval,
			boolean fadcActive, String fadcUrl, String retentionDays,
			boolean includeCf) {

		this.logRotateActive = logRotateActive;
		this.logRotateInterval = logRotateInterval;
		this.fadcActive = fadcActive;
		this.fadcUrl = fadcUrl;
		this.retentionDays = retentionDays;
		this.includeCf = includeCf;
	}

	public void run() {

		rotate();
	}

	public Vector rotate() {

		Vector errors = null;

		synchronized (logRotateSynchronzierObject) {
			// With a nonzero interval, this acts only during the first minute of each interval of
			// wall-clock epoch time. For example, an interval of 60 runs when currentTimeMillis %
			// 3600000 < 60000, which works out to the first minute of each UTC hour. The timer
			// therefore needs to fire at least once a minute.
			if (logRotateActive
					&& (logRotateInterval == 0 || (System.currentTimeMillis()
							% (logRotateInterval * 60000) < 60000))) {

				try {
					if (fadcActive) {
						errors = rotate(new Object[] { fadcUrl,
								retentionDays, Boolean.toString(includeCf)
								});
					} else {
						// An empty URL is passed when archiving is inactive.
						errors = rotate(new Object[] { "", retentionDays,
								Boolean.toString(includeCf) });
					}

					Thread.sleep(1100); // Keeps rotations at least a second apart.
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
			}
		}

		return errors;
	}
	
	private Vector rotate(Object[] objects) {
		return null;
	}

	public String getRetentionDays() {
		return retentionDays;
	}

	public boolean getLogRotateActive() {
		return logRotateActive;
	}
	
	public int getLogRotateInterval() {
		return logRotateInterval;
	}

	public boolean getFadcActive() {
		return fadcActive;
	}

	public boolean getIncludeCf() {
		return includeCf;
	}

	public String getFadcUrl() {
		return fadcUrl;
	}

}
