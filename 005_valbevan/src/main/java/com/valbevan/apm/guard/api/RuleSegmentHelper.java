/*
 * Builds typed rule segments for one GuardRule by asking the IGuard found through
 * AgentImplementationHook. Each method hands the owning rule, the segment identifier, the expected
 * segment interface and the caller's configuration to getRuleSegment. The result is null when no
 * guard is available or when the guard reports a type mismatch, which is printed instead of
 * thrown. Configuration failures still reach the caller.
 */
package com.valbevan.apm.guard.api;

import com.valbevan.apm.guard.api.ex.GuardSegmentCastException;
import com.valbevan.apm.guard.api.ex.GuardSegmentConfigurationException;
import com.valbevan.apm.guard.api.ex.GuardSegmentUnknownException;
import com.valbevan.apm.guard.api.hook.AgentImplementationHook;
import com.valbevan.apm.guard.api.segments.IAction;
import com.valbevan.apm.guard.api.segments.IExclusion;
import com.valbevan.apm.guard.api.segments.IPropertyCondition;
import com.valbevan.apm.guard.api.segments.ISubject;
import com.valbevan.apm.guard.api.segments.ISubjectProperty;
import com.valbevan.apm.guard.api.segments.ITimeAspect;

public class RuleSegmentHelper {
	public RuleSegmentHelper(GuardRule rule) {
		this.rule = rule;
	}

	public IAction action(String id, Object... configuration) throws GuardSegmentConfigurationException {
		try {
			// The guard is null when the hook supplied none, so null is returned without calling
			// through.
			return guard != null ? guard.getRuleSegment(rule, id, IAction.class, configuration) : null;
		} catch (GuardSegmentCastException unlikely) {
			// A type mismatch is only printed; control then falls to the null return below.
			unlikely.printStackTrace();
		}

		return null;
	}

	public IExclusion exclusion(String id, Object... configuration) throws GuardSegmentUnknownException, GuardSegmentConfigurationException {
		try {
			return guard != null ? guard.getRuleSegment(rule, id, IExclusion.class, configuration) : null;
		} catch (GuardSegmentCastException unlikely) {
			unlikely.printStackTrace();
		}

		return null;
	}

	public IPropertyCondition propCond(String id, Object... configuration) throws GuardSegmentUnknownException, GuardSegmentConfigurationException {
		try {
			return guard != null ? guard.getRuleSegment(rule, id, IPropertyCondition.class, configuration) : null;
		} catch (GuardSegmentCastException unlikely) {
			unlikely.printStackTrace();
		}

		return null;
	}

	public ISubject subject(String id, Object... configuration) throws GuardSegmentUnknownException, GuardSegmentConfigurationException {
		try {
			return guard != null ? guard.getRuleSegment(rule, id, ISubject.class, configuration) : null;
		} catch (GuardSegmentCastException unlikely) {
			unlikely.printStackTrace();
		}

		return null;
	}

	public ITimeAspect time(String id, Object... configuration) throws GuardSegmentUnknownException, GuardSegmentConfigurationException {
		try {
			return guard != null ? guard.getRuleSegment(rule, id, ITimeAspect.class, configuration) : null;
		} catch (GuardSegmentCastException unlikely) {
			unlikely.printStackTrace();
		}

		return null;
	}
	
	public ISubjectProperty subjProp(String id, Object... configuration) throws GuardSegmentUnknownException, GuardSegmentConfigurationException {
		try {
			// The rule is also passed as configuration, so Java builds a two-element varargs
			// array: the rule first, then the caller's configuration array as a single element.
			return guard != null ? guard.getRuleSegment(rule, id, ISubjectProperty.class, rule, configuration) : null;
		} catch (GuardSegmentCastException unlikely) {
			unlikely.printStackTrace();
		}

		return null;
	}

	private final GuardRule rule;
	/**
	 * Set once, before the constructor body runs, and never reassigned, so every call on this
	 * helper uses the same guard or null.
	 */
	private final IGuard guard = AgentImplementationHook.getGuard();
}
