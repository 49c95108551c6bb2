/*
 * Immutable set of hit counts, one per request kind, plus a total supplied by the caller.
 */
package com.valbevan.fusionreactor.osgi;

public class ColdFusionHitCounts {

    private final long templatehitcount;
    private final long gatewayhitcount;
    private final long flashhitcount;
    private final long wshitcount;
    private final long rcfchitcount;
    private final long totalhitcount;

    public ColdFusionHitCounts(final long templatehitcount, final long gatewayhitcount, final long flashhitcount, final long wshitcount, final long rcfchitcount, final long totalhitcount) {
        this.templatehitcount = templatehitcount;
        this.gatewayhitcount = gatewayhitcount;
        this.flashhitcount = flashhitcount;
        this.wshitcount = wshitcount;
        this.rcfchitcount = rcfchitcount;
        this.totalhitcount = totalhitcount;
    }

    public long getRCFCHitCount(){ return this.rcfchitcount; }
    public long getTotalHitCount(){ return this.totalhitcount; }
    public long getWSHitCount() { return this.wshitcount; }
    public long getFlashHitCount(){ return this.flashhitcount; }
    public long getGatewayHitCount(){ return this.gatewayhitcount; }
    public long getTemplateHitCount(){ return this.templatehitcount; }

    /**
     * Sums the five per-kind counts and does not read the stored totalhitcount. For example,
     * template 10, gateway 2, flash 0, web service 3 and rcfc 1 give 16. A sum past Long.MAX_VALUE
     * wraps silently.
     */
    public long getTotal() {
        return this.templatehitcount + this.gatewayhitcount + this.flashhitcount + this.wshitcount + this.rcfchitcount;
    }
}
