/*
 * Guard rule segment that also exposes an ISubjectProperty through getProperty.
 */
package com.valbevan.apm.guard.api.segments;

public interface IPropertyCondition extends IGuardRuleSegment {
  ISubjectProperty getProperty();
}
