/*
 * Marks a guard rule segment as an exclusion and adds no methods.
 */
package com.valbevan.apm.guard.api.segments;

public interface IExclusion extends IGuardRuleSegment {
}
