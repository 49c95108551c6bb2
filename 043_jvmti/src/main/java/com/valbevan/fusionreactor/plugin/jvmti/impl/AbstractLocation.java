/*
 * Holds the base state of a breakpoint location: a unique id, enabled and installed flags, an
 * optional parent registration, and listeners told when enabled changes. setEnabled fires an event
 * only on an actual change. getFileName resolves the member's file for matching against
 * registrations.
 */
package com.valbevan.fusionreactor.plugin.jvmti.impl;

import com.valbevan.fusionreactor.plugin.jvmti.ILocation;
import com.valbevan.fusionreactor.plugin.jvmti.api.JvmtiApi;
import com.valbevan.fusionreactor.plugin.jvmti.smap.FRLuceeSourceMapParser;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Member;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public abstract class AbstractLocation implements ILocation {
	/**
	 * Copy-on-write, so firing iterates a snapshot while listeners are added or removed
	 * concurrently.
	 */
	private final List<PropertyChangeListener> listeners = new CopyOnWriteArrayList<PropertyChangeListener>();
	/**
	 * Shared by all locations, so every location gets its own id.
	 */
	private static final AtomicLong COUNTER = new AtomicLong();
	/**
	 * incrementAndGet makes the first id 1.
	 */
	private final long id = COUNTER.incrementAndGet();
	private boolean enabled = true;
	private boolean installed = false;
	private BreakpointRegistration parent;

	public void setParent(BreakpointRegistration parent) {
		this.parent = parent;
	}

	public BreakpointRegistration getParent() {
		return parent;
	}

	/**
	 * The first check runs without the lock as a fast path. The second runs under it, so racing
	 * callers passing the same value fire only one event.
	 */
	public void setEnabled(boolean enabled) {
		if (this.enabled == enabled) {
			return;
		}
		synchronized (this) {
			if (this.enabled == enabled) {
				return;
			}
			this.enabled = enabled;
			fireEnabledPropertyChangedEvent(enabled);
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public long getId() {
		return id;
	}

	/**
	 * The file of the class holding the member: the full template path for CFML engines that record
	 * one, else the class's source file name; null without a member.
	 */
	public String getFileName() {
		Member member = getMember();
		if (member == null) {
			return null;
		}
		Class clazz = member.getDeclaringClass();
		String fullFileName = FRLuceeSourceMapParser.parseFullFileNameFromClass(clazz);
		if (fullFileName != null) {
			return fullFileName;
		}
		return JvmtiApi.getSourceFileName(clazz);
	}

	public boolean isInstalled() {
		return installed;
	}

	public void setInstalled(boolean installed) {
		this.installed = installed;
	}

	void addPropertyChangeListener(PropertyChangeListener l) {
		listeners.add(l);
	}

	void removePropertyChangeListener(PropertyChangeListener l) {
		listeners.remove(l);
	}


	private void fireEnabledPropertyChangedEvent(boolean newValue) {
		// The old value is the negation of the new one, since this is reached only after a real
		// change.
		firePropertyChangeEvent(new PropertyChangeEvent(this, "enabled", !newValue, newValue));
	}

	private void firePropertyChangeEvent(PropertyChangeEvent evt) {
		for (PropertyChangeListener l : listeners) {
			l.propertyChange(evt);
		}
	}

}
