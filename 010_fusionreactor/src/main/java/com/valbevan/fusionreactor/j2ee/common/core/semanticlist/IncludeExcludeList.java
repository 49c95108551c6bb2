/*
 * Decides whether a request passes a configurable list of rules read from a flat string map.
 * configure reads a count, an include or exclude meaning and per-index rule keys under a prefix,
 * builds IncludeExcludeRule objects and marks the list configured. getDecision then tries the
 * rules in index order and turns the first match, or the lack of one, into a decision according to
 * the meaning. passes returns just that decision's result, and zero clears the configured state so
 * every request passes until configure runs again.
 */
package com.valbevan.fusionreactor.j2ee.common.core.semanticlist;

import com.valbevan.fusionreactor.j2ee.common.filter.surrogate.NVPair;
import com.valbevan.fusionreactor.j2ee.common.logging.LogHandler;

import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.regex.PatternSyntaxException;

public class IncludeExcludeList {

	private boolean isConfigured;
	private IncludeExcludeType type = IncludeExcludeType.INCLUDE;
	/**
	 * Set by configure when any rule appends parameters, so getDecision builds the URI-plus-query
	 * string only when some rule needs it; configure only ever sets it true, and zero is the only
	 * place that clears it.
	 */
	private boolean atLeastOneRuleRequiresParameterMatch = false;
	
	String listname;
	String keyPrefix;
	IncludeExcludeRule rules[];
	
	public IncludeExcludeType getType() {
		return type;
	}
	
	public void zero() {
		isConfigured = false;
		atLeastOneRuleRequiresParameterMatch = false;		
	}
	
	public boolean isConfigured() {
		return isConfigured;
	}
	
	public void outputStartupMessages() {
		if(isConfigured && rules != null && rules.length > 0) {			
			LogHandler.log("reactor", Level.INFO,listname + " is enabled in " + type + " mode with " + rules.length + " rule(s).");
			for(int i = 0; i < rules.length; i++) {
				LogHandler.log("reactor", Level.INFO, listname + " rule " + i + ": " + rules[i].toString());
			}
		} else {
			LogHandler.log("reactor", Level.INFO, listname + " is disabled.");
		}	
	}
	
	public void configure(Map<String, String> config, String keyPrefix, String listname, String[] proplist) throws Exception {
		this.keyPrefix = keyPrefix;
		this.listname = listname;
		
		// The .count and .meaning keys must both be present; any meaning other than INCLUDE, in
		// any letter case, selects EXCLUDE.
		int count = Integer.valueOf(config.get(keyPrefix + ".count"));
		String meaningString = config.get(keyPrefix + ".meaning");
		if(meaningString.equalsIgnoreCase("INCLUDE")) {
			type = IncludeExcludeType.INCLUDE;
		} else {
			type = IncludeExcludeType.EXCLUDE;
		}
		
		ArrayList<IncludeExcludeRule> ruleList = new ArrayList<IncludeExcludeRule>(count);
		
		for (int i = 0; i < count; i++) {
			// Per-rule keys put the index after the prefix, e.g. prefix "r" and i = 2 read
			// "r.2.regex"; an absent boolean key parses as false.
			boolean isRegex = Boolean.parseBoolean(config.get(keyPrefix + "." + i + ".regex"));
			String string = config.get(keyPrefix + "." + i + ".string");
			boolean prependHostname = Boolean.parseBoolean(config.get(keyPrefix + "." + i + ".prepend_hostname"));
			boolean appendParams = Boolean.parseBoolean(config.get(keyPrefix + "." + i + ".append_parameters"));
			if(appendParams) atLeastOneRuleRequiresParameterMatch = true;
			
			Vector properties = new Vector();
			
			if(proplist != null && proplist.length > 0) {
				for(int j = 0; j < proplist.length; j++) {
					// Extra properties named in proplist are read under the same rule index, e.g.
					// "r.2.x" for property "x", and only the present ones become NVPairs keyed by
					// the bare property name.
					String name = keyPrefix + "." + i + "." + proplist[j];
					String value = config.get(name);
					if (value != null) {
						properties.add(new NVPair(proplist[j], value));						
					} 
				}
			}
			
			// A rule with an invalid regex is dropped with a log line, so later rules shift
			// down and the count in the startup messages can be lower than configured.
			try {
				ruleList.add(new IncludeExcludeRule(isRegex, string, prependHostname, appendParams, (NVPair[]) properties.toArray(new NVPair[0])));
			} catch (PatternSyntaxException pe) {
				LogHandler.log("reactor", Level.SEVERE, listname + " rule " + i + " has an invalid regex and was ignored: " + pe.getMessage());
			}
		}

		//Copy rule list into rule array
		rules = ruleList.toArray(new IncludeExcludeRule[ruleList.size()]);
		isConfigured = true;	
		
	}
	
	public IncludeExcludeListDecision getDecision(String requestQueryString, String requestURI, String requestHost) {

		// An unconfigured list lets everything pass with no rule attached.
		if(!isConfigured) return new IncludeExcludeListDecision(true, null, type);
		// With no usable rules, an include list rejects everything and an exclude list passes
		// everything, the same outcome as when no rule matches.
		if(rules == null || rules.length == 0) return (type == IncludeExcludeType.INCLUDE?new IncludeExcludeListDecision(false,null, type):new IncludeExcludeListDecision(true,null, type));
		IncludeExcludeRule currentRule;
		String urlWithParameters = null;
		
		if(atLeastOneRuleRequiresParameterMatch) {
			if(requestQueryString == null) requestQueryString = "";
			if(!requestQueryString.isEmpty()) {
				// E.g. URI "/a" and query "b=1" give "/a?b=1"; a null or empty query leaves just
				// "/a", with no trailing "?".
				urlWithParameters = requestURI + "?" + requestQueryString;
			} else {
				urlWithParameters = requestURI;
			}
		}
		
		for (int i = 0; i < rules.length; i++) {
			currentRule = rules[i];
			if(currentRule.matches(requestURI, requestHost, urlWithParameters)) {
				return (type == IncludeExcludeType.INCLUDE?new IncludeExcludeListDecision(true, currentRule, type):new IncludeExcludeListDecision(false, currentRule, type));
			}
		}

		//Doesn't match any rules
		return (type == IncludeExcludeType.INCLUDE?new IncludeExcludeListDecision(false,null, type):new IncludeExcludeListDecision(true,null, type));
	}

	public boolean passes(String requestQueryString, String requestURI, String requestHost) {
		return getDecision(requestQueryString, requestURI, requestHost).getResult();
	}
}
