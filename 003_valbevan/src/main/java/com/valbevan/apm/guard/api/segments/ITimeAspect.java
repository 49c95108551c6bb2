/*
 * Guard rule segment whose getStatus returns a short built from single-bit flags.
 */
package com.valbevan.apm.guard.api.segments;

public interface ITimeAspect extends IGuardRuleSegment {

  short STOP_RULE = 1;
  short CONTINUE_RULE = 2;
  short DELETE_RULE = 4;
  short RETAIN_RULE = 8;
  /**
   * 2 | 8, which equals 10.
   */
  short DEFAULT_STATUS = CONTINUE_RULE | RETAIN_RULE;

  short getStatus();
}
