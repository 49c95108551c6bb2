/*
 * Holds one gating verdict: the EProceedDecision, a subsystem name, and short and long rationale
 * texts. All four fields are final and set only in the constructor, and none is checked for null.
 */
package com.valbevan.apm.transit.api;

public class ProceedDecision {
  private final EProceedDecision decision;
  private final String subsystemName;
  private final String rationaleShort;
  private final String rationaleLong;

  public ProceedDecision( EProceedDecision decision, String subsystemName, String rationaleShort, String rationaleLong ) {
    this.decision = decision;
    this.subsystemName = subsystemName;
    this.rationaleShort = rationaleShort;
    this.rationaleLong = rationaleLong;
  }

  public EProceedDecision getDecision() {
    return decision;
  }

  public String getSubsystemName() {
    return subsystemName;
  }

  public String getRationaleShort() {
    return rationaleShort;
  }

  public String getRationaleLong() {
    return rationaleLong;
  }
}
