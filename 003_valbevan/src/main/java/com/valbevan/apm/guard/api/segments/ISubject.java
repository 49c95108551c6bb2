/*
 * Guard rule segment offering two String-keyed maps of ISubjectProperty, one ordinary and one
 * meta.
 */
package com.valbevan.apm.guard.api.segments;

import java.util.Map;

public interface ISubject extends IGuardRuleSegment {
  Map<String, ISubjectProperty> getGuardProperties();

  Map<String, ISubjectProperty> getGuardMetaProperties();
}
