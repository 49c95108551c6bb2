package com.valbevan.apm.guard.api;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds per-rule shared state. The payload map is synchronized and keeps insertion order, and
 * reset empties it.
 */
public class RuleExecutionContext {
	/**
	 * Create a new execution context for the given rule.
	 * @param osgiBundleContext {@code BundleContext} to be used by any components
	 * @param osgiLogger logging instance to be used by any components
	 * @param rule the rule that owns this context
	 */
	public RuleExecutionContext(Object osgiBundleContext, Object osgiLogger, GuardRule rule) {
		this.osgiLogger = osgiLogger;
		this.osgiBundleContext = osgiBundleContext;
		this.rule = rule;
		this.payload = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
	}
	
	private RuleExecutionContext(Object osgiBundlContext, Object osgiLogger, GuardRule rule, Map<String, Object> payload) {
		this(osgiBundlContext, osgiLogger, rule);
		// The clone's payload is a plain HashMap copy. It is not synchronized, does not keep
		// insertion order, and is independent of the source map.
		this.payload = new HashMap<String, Object>(payload);
	}

	/**
	 * 
	 * @return The current payload for this context.
	 */
	public Map<String, Object> getPayload() {
		return payload;
	}

	/**
	 * 
	 * @return the logger held by this instance,
	 * would be the one provided at construction time.
	 */
	public Object getOsgiLogger() {
		return osgiLogger;
	}
	
	/**
	 * 
	 * @return the {@code BundleContext} provided at construction time.
	 */
	public Object getBundleContext() {
		return osgiBundleContext;
	}
	
	/**
	 * Clear the payload data.
	 */
	public void reset() {
		payload.clear();
	}

	/**
	 * @return the rule that owns this context
	 */
	public GuardRule getRule() {
		return rule;
	}
	
	/**
	 * Clone this context and return the cloned instance
	 */
	@Override
	public RuleExecutionContext clone() {
		// The bundle context, logger and rule are shared with the original. Only the payload
		// entries are copied.
		return new RuleExecutionContext(osgiBundleContext, osgiLogger, rule, payload);
	}

	/**
	 * Set the rule that owns this context instance
	 * @param rule the rule to assign
	 */
	public void setRule(GuardRule rule) {
		this.rule = rule;
	}
	
	/** The payload map for this instance. */
	private Map<String, Object> payload;
	
	/** The host logger. */
	private final Object osgiLogger;
	
	/** The target {@code BundleContext}. */
	private final Object osgiBundleContext;
	
	/** The owner of this context */
	private GuardRule rule;
}
