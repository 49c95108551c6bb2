/*
 * Converts serializer mode and tracking-type settings between case-insensitive names and int
 * codes. It also turns codes back into sentence endings for status text.
 */
package com.valbevan.fusionreactor.j2ee.common.core;

public class SerializerManager {
	public static final int SM_OFF = 0;
	public static final int SM_REQUEST = 1;
	public static final int SM_RESPONSE = 2;
	public static final int SM_ALL = 3;

	public static final int SM_TRACK_HEADERS = 0;
	public static final int SM_TRACK_BODY = 1;
	public static final int SM_TRACK_ALL = 2;

	public static int encodeSerializerMode(String mode) {
		if (mode.equalsIgnoreCase("OFF"))
			return SM_OFF;
		if (mode.equalsIgnoreCase("REQUEST"))
			return SM_REQUEST;
		if (mode.equalsIgnoreCase("RESPONSE"))
			return SM_RESPONSE;
		if (mode.equalsIgnoreCase("ALL"))
			return SM_ALL;
		// Any unrecognised name falls back to OFF; a null name throws NullPointerException at the
		// first comparison.
		return SM_OFF;
	}

	public static String decodeSerializerMode(int mode) {
		switch (mode) {
			case SM_OFF:
				return "not active.";
			case SM_REQUEST:
				return "active for requests only.";
			case SM_RESPONSE:
				return "active for responses only.";
			case SM_ALL:
				return "active for both requests and responses.";
		}
		return "unknown";
	}

	public static int encodeTrackingType(String trackingType) {
		if (trackingType.equalsIgnoreCase("HEADERS"))
			return SM_TRACK_HEADERS;
		if (trackingType.equalsIgnoreCase("BODY"))
			return SM_TRACK_BODY;
		// Any name other than HEADERS or BODY, for example "both", maps to tracking headers and
		// body.
		return SM_TRACK_ALL;
	}

	public static String decodeTrackingType(int trackingType) {
		switch (trackingType) {
			case SM_TRACK_HEADERS:
				return "headers.";
			case SM_TRACK_BODY:
				return "body.";
			case SM_TRACK_ALL:
				return "headers and body.";
		}
		return "unknown.";
	}
}
