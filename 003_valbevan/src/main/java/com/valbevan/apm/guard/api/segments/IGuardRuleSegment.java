/*
 * Defines one piece of a GuardRule. A segment is bound to its rule, configured from untyped
 * arguments (which can fail with a configuration exception), executed to a boolean result, and
 * cloned.
 */
package com.valbevan.apm.guard.api.segments;

import com.valbevan.apm.guard.api.GuardRule;
import com.valbevan.apm.guard.api.RuleExecutionContext;
import com.valbevan.apm.guard.api.ex.GuardSegmentConfigurationException;

public interface IGuardRuleSegment {

  void setRule( GuardRule rule );

  RuleExecutionContext getRuleExecutionContext();

  void configure( Object... args ) throws GuardSegmentConfigurationException;

  boolean execute();

  IGuardRuleSegment clone();
}
