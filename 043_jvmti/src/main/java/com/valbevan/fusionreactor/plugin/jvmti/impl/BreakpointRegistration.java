/*
 * Ties one trigger and listener to the locations where the breakpoint is installed and to the OSGi
 * service registration that publishes it. Each enabled change is announced to listeners as a
 * BreakpointRegistrationEnabledChangeEvent, which says whether locations should follow. The change
 * is also written into the service properties, so service queries see the current state. Marking
 * the registration as being on a redefined class turns it off.
 */
package com.valbevan.fusionreactor.plugin.jvmti.impl;

import com.valbevan.fusionreactor.plugin.jvmti.IBreakpointListener;
import com.valbevan.fusionreactor.plugin.jvmti.IBreakpointRegistration;
import com.valbevan.fusionreactor.plugin.jvmti.ILocation;
import com.valbevan.fusionreactor.plugin.jvmti.ITrigger;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Dictionary;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.framework.ServiceRegistration;

public class BreakpointRegistration implements IBreakpointRegistration {

	/**
	 * Copy-on-write, so getLocations can hand out the live list and callers iterate a stable
	 * snapshot while locations change.
	 */
	private final CopyOnWriteArrayList<ILocation> installedBreakpoints = new CopyOnWriteArrayList<ILocation>();

	private final IBreakpointListener listener;
	private final ITrigger trigger;
	private ServiceRegistration serviceRegistration;
	private Dictionary serviceProperties;

	/**
	 * Volatile so the unlocked first check in the setters sees writes from other threads.
	 */
	private volatile boolean enabled = true;
	private volatile boolean onRedefinedClass = false;

	public BreakpointRegistration(IBreakpointListener listener, ITrigger trigger) {
		this.listener = listener;
		this.trigger = trigger;
	}

	public IBreakpointListener getListener() {
		return listener;
	}

	public ITrigger getTrigger() {
		return trigger;
	}

	public void addLocation(ILocation loc) {
		installedBreakpoints.add(loc);
	}

	public void removeLocation(ILocation loc) {
		installedBreakpoints.remove(loc);
	}

	public Collection<ILocation> getLocations() {
		return installedBreakpoints;
	}

	/**
	 * Returns the first location whose file name (the full template path for CFML engines that
	 * record one, else the source file name) equals the given path, or null.
	 */
	@Override
	public ILocation getLocation(String path) {
		if (path == null) {
			return null;
		}
		for (ILocation location : installedBreakpoints) {
			if (path.equals(location.getFileName())) {
				return location;
			}
		}
		return null;
	}

	/**
	 * Setting the flag disables an enabled registration and fires the usual event. Clearing it
	 * never re-enables.
	 */
	public void setOnRedefinedClass(boolean onRedefinedClass) {
		this.onRedefinedClass = onRedefinedClass;
		if (enabled && onRedefinedClass) {
			setEnabled(false);
		}
	}

	public boolean isOnRedefinedClass() {
		return onRedefinedClass;
	}

	/**
	 * Registration and properties must be both null or both non-null.
	 * fireEnabledPropertyChangedEvent relies on this when it calls setProperties whenever
	 * properties are present.
	 */
	public synchronized void setRegistration(ServiceRegistration serviceRegistration, Dictionary props) {
		if (serviceRegistration == null && props != null) {
			throw new IllegalStateException();
		} else if (serviceRegistration != null && props == null) {
			throw new IllegalStateException();
		}
		this.serviceRegistration = serviceRegistration;
		this.serviceProperties = props;
	}

	public ServiceRegistration getServiceRegistration() {
		return serviceRegistration;
	}

	/**
	 * The event and the service property update both run while holding this lock, so listeners
	 * execute under it.
	 */
	@Override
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

	/**
	 * Works like setEnabled, but the event tells listeners that locations keep their own enabled
	 * states.
	 */
	@Override
	public void setEnabledNoLocationsUpdate(boolean enabled) {
		if (this.enabled == enabled) {
			return;
		}
		synchronized (this) {
			if (this.enabled == enabled) {
				return;
			}
			this.enabled = enabled;
			fireEnabledPropertyChangedEvent(enabled, false);
		}
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	private final List<PropertyChangeListener> listeners = new CopyOnWriteArrayList<PropertyChangeListener>();

	void addPropertyChangeListener(PropertyChangeListener l) {
		listeners.add(l);
	}

	void removePropertyChangeListener(PropertyChangeListener l) {
		listeners.remove(l);
	}

	private void fireEnabledPropertyChangedEvent(boolean newValue) {
		fireEnabledPropertyChangedEvent(newValue, true);
	}

	/**
	 * Listeners are told first; then the stored dictionary gets the new enabled value and is
	 * republished through setProperties.
	 */
	private void fireEnabledPropertyChangedEvent(boolean newValue, boolean updateLocations) {
		firePropertyChangeEvent(new BreakpointRegistrationEnabledChangeEvent(this, newValue, updateLocations));
		if (this.serviceProperties != null) {
			this.serviceProperties.put("enabled", newValue);
			this.serviceRegistration.setProperties(this.serviceProperties);
		}
	}

	private void firePropertyChangeEvent(PropertyChangeEvent evt) {
		for (PropertyChangeListener l : listeners) {
			l.propertyChange(evt);
		}
	}

	@Override
	public String toString() {
		return "BreakpointRegistration{" + trigger + ":" + listener + "}";
	}

	/**
	 * The "enabled" change of a registration; shouldUpdateLocations tells listeners whether the
	 * locations follow the registration's new state or keep their own.
	 */
	public static class BreakpointRegistrationEnabledChangeEvent extends PropertyChangeEvent {

		private static final long serialVersionUID = 1L;

		/**
		 * False only when the change came from setEnabledNoLocationsUpdate.
		 */
		private final boolean updateLocations;

		public BreakpointRegistrationEnabledChangeEvent(BreakpointRegistration source, boolean newValue,
				boolean updateLocations) {
			super(source, "enabled", !newValue, newValue);
			this.updateLocations = updateLocations;
		}

		public boolean shouldUpdateLocations() {
			return updateLocations;
		}
	}
}
