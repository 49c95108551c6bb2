package com.valbevan.fusionreactor.crashprotection;

import java.net.InetAddress;

public abstract class CrashProtectionEmailUtility {

	public static final int MEMORY_SHORTAGE_PROTECTION = 1;
	public static final int REQUEST_LIMIT_PROTECTION = 2;
	public static final int TIMEOUT_PROTECTION = 3;

	private static final int numberOfTitles = 3;

	/**
	 * Accepts only 1 to 3, the three protection constants; anything else throws.
	 */
	public static String getEmailTitle(int option) {
		String title = null;

		// Sanity check
		if (option <= numberOfTitles && option >= 1) {
			// Since we only have three cases, with the back-end being shared
			// for
			// other titles this will do
			switch (option) {
				case CrashProtectionEmailUtility.MEMORY_SHORTAGE_PROTECTION :
					title = CrashProtectionEmailUtility.getMemoryShortageTitle();
					break;
				case CrashProtectionEmailUtility.REQUEST_LIMIT_PROTECTION :
					title = CrashProtectionEmailUtility.getRequestLimitTitle();
					break;
				case CrashProtectionEmailUtility.TIMEOUT_PROTECTION :
					title = CrashProtectionEmailUtility.getTimeoutTitle();
					break;
			}
		} else {
			throw new IllegalArgumentException("option must be higher than 1 and less than " + numberOfTitles);
		}

		return title;
	}

	/**
	 * Return the memory protection mail title
	 *
	 */
	private static String getMemoryShortageTitle() {
		return "[Memory Protection] " + getGeneralCPTitleInformation();
	}

	/**
	 * Return the request limit mail title
	 *
	 */
	private static String getRequestLimitTitle() {
		return "[Request Protection] " + getGeneralCPTitleInformation();
	}

	/**
	 * Return the timeout mail title
	 *
	 */
	private static String getTimeoutTitle() {
		return "[Timeout Protection] " + getGeneralCPTitleInformation();
	}

	/**
	 * Return the general information-part of the title string e.g. "FusionReactor Crash
	 * Protection Alert [local.machine]".
	 *
	 */
	private static String getGeneralCPTitleInformation() {
		StringBuffer title = new StringBuffer();

		// Append header
		title.append("FusionReactor Crash Protection Alert [");
		try {
			// Any lookup failure gives "Unknown Host"; the closing bracket is added in every case.
			title.append(InetAddress.getLocalHost().getCanonicalHostName());
		} catch (Exception e) {
			title.append("Unknown Host");
		} finally {
			title.append("]");
		}

		return title.toString();
	}
}
