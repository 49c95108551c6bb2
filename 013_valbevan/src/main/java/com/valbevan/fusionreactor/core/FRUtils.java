package com.valbevan.fusionreactor.core;

/***
 * Utils for FR
 *
 */
public class FRUtils {
	/**
	 * Get the interval as English String
	 * @param interval The interval
	 * @return The English String
	 */
	public static String getIntervalAsEnglishString(long interval) {
		if (interval == 0) {
			return "0ms";
		}
		long msecs_per_hour = 1000 * 60 * 60;
		long msecs_per_min = 1000 * 60;
		long msecs_per_sec = 1000;

		long msecs = interval;
		long h = msecs / msecs_per_hour;
		msecs %= msecs_per_hour;

		long m = msecs / msecs_per_min;
		msecs %= msecs_per_min;

		long s = msecs / msecs_per_sec;
		msecs %= msecs_per_sec;

		StringBuffer builder = new StringBuffer();
		boolean output = false;

		if (h > 0) {
			// output h, ms, mins, s  
			output = true;
			builder.append(h + "h ");
		}

		// Once a larger unit is printed, smaller units print even when zero. 3600000 gives "1h
		// 0min 0s 0ms" and 1500 gives "1s 500ms". A negative interval gives "".
		if (output || m > 0) {
			output = true;
			builder.append(m + "min ");
		}

		if (output || s > 0) {
			output = true;
			builder.append(s + "s ");
		}

		if (output || msecs > 0) {
			builder.append(msecs + "ms");
		}

		return builder.toString();
	}
}
