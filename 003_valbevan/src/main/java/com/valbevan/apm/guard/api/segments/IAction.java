/*
 * Marks a guard rule segment as an action and adds no methods.
 */
package com.valbevan.apm.guard.api.segments;

public interface IAction extends IGuardRuleSegment {
}
