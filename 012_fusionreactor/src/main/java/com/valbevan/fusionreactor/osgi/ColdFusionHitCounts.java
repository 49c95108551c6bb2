package com.valbevan.fusionreactor.osgi;

import java.util.HashMap;
import java.util.Map;

/**
 * Immutable snapshot of ColdFusion hit counts by request type.
 */
public class ColdFusionHitCounts {

  private final long templatehitcount;
  private final long gatewayhitcount;
  private final long flashhitcount;
  private final long wshitcount;
  private final long rcfchitcount;
  private final long totalhitcount;

  public ColdFusionHitCounts(long _templatehitcount, long _gatewayhitcount, long _flashhitcount, long _wshitcount, long _rcfchitcount, long _totalhitcount) {
    this.templatehitcount = _templatehitcount;
    this.gatewayhitcount = _gatewayhitcount;
    this.flashhitcount = _flashhitcount;
    this.wshitcount = _wshitcount;
    this.rcfchitcount = _rcfchitcount;
    this.totalhitcount = _totalhitcount;

  }

  /**
   * Get the RCFC Hits
   * 
   * @return long the hitcount
   * 
   */
  public long getRCFCHitCount() {
    return rcfchitcount;
  }

  /**
   * Get the total Running ColdFusion Hits
   * 
   * @return long the total hitcount
   * 
   */
  public long getTotalHitCount() {
    return totalhitcount;
  }

  /**
   * Get the WS Hits
   * 
   * @return long the hitcount
   * 
   */
  public long getWSHitCount() {
    return wshitcount;
  }

  /**
   * Get the Flash Hits
   * 
   * @return long the hitcount
   * 
   */
  public long getFlashHitCount() {
    return flashhitcount;
  }

  /**
   * Get the Gateway Hits
   * 
   * @return long the hitcount
   * 
   */
  public long getGatewayHitCount() {
    return gatewayhitcount;
  }

  /**
   * Get the Running ColdFusion Template Hits
   * 
   * @return long hitcount
   * 
   */
  public long getTemplateHitCount() {
    return templatehitcount;
  }

  /**
   * Get the sum of the template, gateway, flash, WS and RCFC Hits
   * 
   * @return long the summed hitcount
   * 
   */
  public long getTotal() {
    // Computed sum, which can differ from totalhitcount since that value is supplied separately.
    // Example: 10+2+0+3+1 gives 16.
    return templatehitcount + gatewayhitcount + flashhitcount + wshitcount + rcfchitcount;
  }

  /**
   * Only the five per-type counts are included; neither total is written. Keys are fixed names
   * such as "webservice" for the WS count.
   */
  public Map<String, Long> toJson() {
    Map<String, Long> counts = new HashMap<>(5);
    counts.put("rcfc", rcfchitcount);
    counts.put("webservice", wshitcount);
    counts.put("flash", flashhitcount);
    counts.put("gateway", gatewayhitcount);
    counts.put("template", templatehitcount);

    return counts;
  }
}
