package com.valbevan.imported.httpclient;

/**
 * This class represents a case-insensitive string.
 *
 */

final class CIString {
	/** the underlying string */
	private String str;

	/** the hash of this String */
	private int hash;

	/**
	 * constructs a CIString out of the given String
	 */
	public CIString(String str) {
		this.str = str;
		// Hashed once here. str is never reassigned, so the stored hash stays valid.
		hash = calcHashCode(str);
	}

	/**
	 * returns the underlying string.
	 */
	public final String getString() {
		return str;
	}

	/*
	 * Returns the hash code for this string.
	 */
	public int hashCode() {
		return hash;
	}

	/**
	 * Returns the hash code for a string. This is calculated as s[0]*31^(n-1) +
	 * s[1]*31^(n-2) + ... + s[n-1], where s[i] is lower-case'ed, and n is the
	 * length of the string. The hash code for the empty string is 0.
	 */
	private static final int calcHashCode(String str) {
		int hash = 0;
		// Characters below 256 use the lookup table. Others are uppercased and then lowercased so
		// that case variants hash alike, e.g. "Ab" and "aB" both give 31*97+98 = 3105.
		char[] llc = lc;
		int len = str.length();
		for (int idx = 0; idx < len; idx++) {
			char c = str.charAt(idx);
			hash = 31 * hash + (c < 256 ? llc[c] : Character.toLowerCase(Character.toUpperCase(c)));
		}
		return hash;
	}

	/**
	 * Compares this CIString against an object.
	 *
	 * @param obj
	 *            the object to compare this CIString against.
	 * @return <code>true</code> if the Objects are case-insensitively equal;
	 *         <code>false</code> otherwise.
	 */
	public boolean equals(Object obj) {
		if (obj != null) {
			// A plain String also compares equal when it matches ignoring case.
			if (obj instanceof CIString)
				return str.equalsIgnoreCase(((CIString) obj).str);
			if (obj instanceof String)
				return str.equalsIgnoreCase((String) obj);
		}
		return false;
	}

	/** return the string for debugging/printing purposes */
	public String toString() {
		return str;
	}

	// - m a p p i n g f u n c t i o n s //////////////////////////////////////

	private static final char[] lc = new char[256];

	static {
		for (char idx = 0; idx < 256; idx++)
			lc[idx] = Character.toLowerCase(idx);
	}
}
