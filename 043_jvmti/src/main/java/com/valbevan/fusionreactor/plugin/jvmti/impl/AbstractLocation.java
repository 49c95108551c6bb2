package com.valbevan.fusionreactor.plugin.jvmti.impl;

import com.valbevan.fusionreactor.plugin.jvmti.ILocation;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the enabled and installed state of a location. Listeners are told only when the enabled
 * value actually changes.
 */
public abstract class AbstractLocation implements ILocation {
	/**
	 * Copy-on-write lets listeners be added or removed while an event is being fired, without
	 * breaking the loop.
	 */
	private final List<PropertyChangeListener> listeners = new CopyOnWriteArrayList<PropertyChangeListener>();
	private boolean enabled = true;
	private boolean installed = false;
	private BreakpointRegistration parent;

	public void setParent(BreakpointRegistration parent) {
		this.parent = parent;
	}

	public BreakpointRegistration getParent() {
		return parent;
	}

	public void setEnabled(boolean enabled) {
		// This unlocked check skips the lock when nothing changes. The check is repeated under the
		// lock so that two racing callers fire only one event.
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
		firePropertyChangeEvent(new PropertyChangeEvent(this, "enabled", !newValue, newValue));
	}

	private void firePropertyChangeEvent(PropertyChangeEvent evt) {
		for (PropertyChangeListener l : listeners) {
			l.propertyChange(evt);
		}
	}

}
