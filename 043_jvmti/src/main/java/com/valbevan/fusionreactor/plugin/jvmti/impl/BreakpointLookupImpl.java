package com.valbevan.fusionreactor.plugin.jvmti.impl;

import com.valbevan.fusionreactor.plugin.jvmti.IBreakpointRegistration;
import com.valbevan.fusionreactor.plugin.jvmti.ILocation;
import com.valbevan.fusionreactor.plugin.jvmti.ITrigger;
import com.valbevan.fusionreactor.plugin.jvmti.api.JvmtiApi;
import com.valbevan.fusionreactor.plugin.jvmti.log.ILog;
import com.valbevan.fusionreactor.plugin.jvmti.log.Log;
import com.valbevan.fusionreactor.plugin.jvmti.source.ISourceInventory;
import com.valbevan.fusionreactor.plugin.jvmti.trigger.LineTrigger;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiLookup;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;

/**
 * ConfigurationPolicy.IGNORE lets the component start with no configuration, and immediate starts
 * it as soon as its mandatory references are bound.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IJvmtiLookup.class)
public class BreakpointLookupImpl implements IJvmtiLookup {

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected ISourceInventory sources;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected ILog log;

	/**
	 * Volatile, because deactivate sets this to null from another thread. Readers copy it once and
	 * then check that copy.
	 */
	protected volatile ComponentContext context;

	@Activate
	public void activate(ComponentContext context) {
		this.context = context;
	}

	@Deactivate
	protected void deactivate(ComponentContext context) {
		this.context = null;
	}

	/**
	 * This publishes breakpoints for an editor. The map maps line number to enabled or disabled state
	 *
	 * @param filename the filename of the editor to publish breakpoints for
	 * @return A map where the keys are the line numbers of the breakpoints and the value is the enabled state.
	 */
	@Override
	public Map<Integer, Boolean> getLocationsForFile(String filename) {
		return getLocationsForFile(filename, null);
	}

	/**
	 * As {@link #getLocationsForFile(String)}; when the full file name is given, a registration
	 * with a location in that file reports the location's enabled state instead of its own.
	 */
	@Override
	public Map<Integer, Boolean> getLocationsForFile(String filename, String fullFileName) {
		Map<Integer, Boolean> lineNumbers = new HashMap<Integer, Boolean>();
		//Stopped!
		ComponentContext ctx = this.context;
		// A null context means the component is stopped. An empty map is returned instead of an
		// error.
		if (ctx == null) {
			return lineNumbers;
		}
		try {
			// The filename is escaped before it goes into the LDAP filter. A name such as
			// "a(1).cfm" would otherwise break the filter syntax or match other files.
			ServiceReference[] refs = ctx.getBundleContext().getServiceReferences(IBreakpointRegistration.class.getName(), "(filename=" + escapeFilterValue(filename) + ")");
			if (refs != null) {
				for (ServiceReference ref : refs) {
					IBreakpointRegistration bpReg = (IBreakpointRegistration) ctx.getBundleContext().getService(ref);
					if (bpReg != null) {
						ITrigger trigger = bpReg.getTrigger();
						if (!(trigger instanceof LineTrigger)) {
							continue;
						}
						LineTrigger line =(LineTrigger)trigger;
						// The exact filename is compared again after the filter match. Only line
						// triggers for this file are counted.
						if (line.getFilename().equals(filename)) {
							ILocation location = fullFileName == null ? null : bpReg.getLocation(fullFileName);
							lineNumbers.put(line.getLineNumber(), location != null ? location.isEnabled() : bpReg.isEnabled());
						}
					}
				}
			}
		} catch (InvalidSyntaxException ex) {
			Log.logError("Cannot query for " + filename, ex);
		}
		return lineNumbers;
	}

	// Escapes the characters that have a special meaning in an LDAP filter value
	private static String escapeFilterValue(String value) {
		// Null passes through unchanged.
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (char ch : value.toCharArray()) {
			// Each of backslash, star and parentheses gets a leading backslash. For example, "x*y"
			// becomes "x\*y".
			if (ch == '\\' || ch == '*' || ch == '(' || ch == ')') {
				sb.append('\\');
			}
			sb.append(ch);
		}
		return sb.toString();
	}

	public String getSourceFileName(Class c) {
		if (JvmtiApi.isInstalled()) {
			return JvmtiApi.getSourceFileName(c);
		}
		// Without JVMTI installed, an empty string is returned instead of a lookup.
		return "";
	}

	public String loadFile(String classname, String filename) {
		return sources.loadFile(classname, filename);
	}

	protected void bindSources(ISourceInventory sources) {
		this.sources = sources;
	}

	protected void unbindSources(ISourceInventory inventory) {
		if (this.sources == inventory) {
			this.sources = null;
		}
	}

	protected void bindLog(ILog log) {
		this.log = log;
	}

	protected void unbindLog(ILog log) {
		if (this.log == log) {
			this.log = null;
		}
	}
}
