package com.valbevan.fusionreactor.plugin.coldfusion.lineperformance;

/**
 * String helpers for the line performance source manager.
 */
public class Utils {

	/**
	 * The part of value before the first separator, or the whole value when it holds none; for
	 * example "cfindex2ecfm123$func" with '$' gives "cfindex2ecfm123". Null stays null.
	 */
	public static String firstStringElement(String value, char separator) {
		if (value == null) {
			return null;
		}
		int index = value.indexOf(separator);
		return index < 0 ? value : value.substring(0, index);
	}
}
