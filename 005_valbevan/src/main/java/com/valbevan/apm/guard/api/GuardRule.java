package com.valbevan.apm.guard.api;

import com.valbevan.apm.guard.api.hook.AgentImplementationHook;
import com.valbevan.apm.guard.api.segments.IGuardRuleSegment;

import java.util.ArrayList;
import java.util.List;

/**
 * A guard rule is a simple structure that is composed of one to many segments in order to 
 * describe the rule in context with respect to transactions and the segments available 
 * to do so.
 */
public class GuardRule {

	/**
	 * Create a new instance of the guard rule with name and description specified
	 * 
	 * @param name the name of the rule
	 * @param description the description of the rule's intent
	 */
	public static final GuardRule create(String name, String description) {
		return new GuardRule(name, description);
	}
	
	/**
	 * Create a new instance of this rule with the name and description specified
	 * @param name the name of this rule
	 * @param description the description of the goal of the rule
	 */
	public GuardRule(String name, String description) {
		this.name = name;
		this.description = description;
		// getGuard may return null. In that case no context is generated, and
		// the null check in commit skips adding the rule.
		guard = AgentImplementationHook.getGuard();
		context = guard != null ? guard.generateRuleExecutionContext(this) : null;
	}
	
	/**
	 * Create a new instance of this rule with the name, description, remainder and context specified.
	 * The remainder segments are cloned and assigned to this rule.
	 * @param name the name of this rule
	 * @param description the description of the goal of the rule
	 * @param remainder the segments to copy into this rule
	 * @param context the execution context to use
	 */
	public GuardRule(String name, String description, List<IGuardRuleSegment> remainder, RuleExecutionContext context) {
		// The delegated constructor builds its own context. Line 176 then replaces it, so the
		// guard's generateRuleExecutionContext still runs once.
		this(name, description);
		this.ruleSegments = remainder;
		// Each segment is cloned and re-owned so the caller's list and segments are never shared
		// with this rule. A null remainder throws NullPointerException.
		resetRuleSegments();
		this.context = context;
	}

	/**
	 * Clones the rule segments and assigns itself to each one
	 */
	private void resetRuleSegments() {
		List<IGuardRuleSegment> newSegments = new ArrayList<IGuardRuleSegment>(ruleSegments.size());
		for (IGuardRuleSegment seg : ruleSegments) {

			IGuardRuleSegment newSeg = seg.clone();
			newSeg.setRule(this);
			newSegments.add(newSeg);
		}
		ruleSegments = newSegments;
	}
	
	/**
	 * Get the rule execution context
	 * @return the context
	 */
	public RuleExecutionContext getRuleExecutionContext() {
		return context;
	}
	
	/**
	 * Add the new component to the rule and assign this rule as its owner.
	 * 
	 * @param component the component to wrap into this rule, not null.
	 * @return this instance, for fluency.
	 */
	public synchronized GuardRule add(IGuardRuleSegment component) {
		(component).setRule(this);
		// This call is not synchronized against readers of getRuleSegments, which returns the live
		// list without copying it.
		ruleSegments.add(component);
		return this;
	}

	/**
	 * 
	 * @return {@code List<IGuardRuleSegment>} - the rule segments
	 */
	public List<IGuardRuleSegment> getRuleSegments() {
		return ruleSegments;
	}


	/**
	 * 
	 * @return name of the guard rule
	 */
	public String getName() {
		return name;
	}


	/**
	 * 
	 * @return the description of the guard rule's intent.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Commit this rule and add it to the list of Guard rules,
	 * if a valid Guard instance is available.
	 */
	public void commit() {
		if (guard != null) {
			guard.addRule(this);
		}
	}
	
	/** The name of the guard rule */
	private final String name;
	
	/**  The description of the guard rule's intent. */
	private final String description;
	
	/** The rule segments that represent this rule */
	private List<IGuardRuleSegment> ruleSegments = new ArrayList<IGuardRuleSegment>();
	
	/** context for rule execution */
	private RuleExecutionContext context;
	
	/** guard instance associated with */
	private final IGuard guard;
}
