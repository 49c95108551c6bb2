/*
 * Collects line-table entries and picks the line for one code location. An exact location match
 * wins and stops further updates; otherwise the entry at the greatest location below the target
 * wins. Example: searching 10 with entries 0→5, 7→6 and 12→8 gives 6, and with no entry at or
 * below the target getLineNumber returns -1.
 */
package com.valbevan.fusionreactor.plugin.jvmti;

public class PositionToLineNumber implements ILineNumberListener {

	private final long searchLocation;
	private int foundLineNumber = -1;
	private long closestPosBefore = -1L;
	private boolean exactMatchFound = false;

	public PositionToLineNumber(long searchLocation) {
		this.searchLocation = searchLocation;
	}

	@Override
	public void lineNumber(long location, int lineNumber) {
		if (exactMatchFound)
			return;
		if (searchLocation == location) {
			exactMatchFound = true;
			foundLineNumber = lineNumber;
		} else if (location < searchLocation) {
			if (closestPosBefore == -1L) {
				closestPosBefore = location;
				foundLineNumber = lineNumber;
			} else if (location > closestPosBefore) {
				closestPosBefore = location;
				foundLineNumber = lineNumber;
			}
		}

	}

	public int getLineNumber() {
		return foundLineNumber;
	}

}
