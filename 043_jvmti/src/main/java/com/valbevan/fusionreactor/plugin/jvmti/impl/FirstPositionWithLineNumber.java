/*
 * Receives line-number entries and keeps the smallest location reported, or -1 when none were
 * reported.
 */
package com.valbevan.fusionreactor.plugin.jvmti.impl;

import com.valbevan.fusionreactor.plugin.jvmti.ILineNumberListener;

public class FirstPositionWithLineNumber implements ILineNumberListener {
    /**
     * Integer.MAX_VALUE marks "nothing seen", so a reported location equal to that value also
     * reads back as -1.
     */
    private long firstPositionWithLineNumber = Integer.MAX_VALUE;

    @Override
    public void lineNumber(long location, int line) {
        this.firstPositionWithLineNumber = Math.min(location, this.firstPositionWithLineNumber);
    }

    public long getFirstPositionWithLineNumber() {
        if (this.firstPositionWithLineNumber == Integer.MAX_VALUE) {
            return -1;
        }
        return this.firstPositionWithLineNumber;
    }
}
