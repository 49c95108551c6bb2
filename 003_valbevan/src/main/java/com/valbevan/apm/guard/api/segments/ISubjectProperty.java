/*
 * Guard rule segment describing a named property with a description, a value and a NUMERIC or
 * STRING type.
 */
package com.valbevan.apm.guard.api.segments;

public interface ISubjectProperty extends IGuardRuleSegment {
  public enum Type {
    NUMERIC, STRING
  }

  String getName();

  String getDescription();

  Type getType();

  Object getValue();
}
