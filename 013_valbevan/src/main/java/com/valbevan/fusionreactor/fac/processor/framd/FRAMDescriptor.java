package com.valbevan.fusionreactor.fac.processor.framd;

import com.valbevan.config.IConfiguration;
import com.valbevan.fusionreactor.URLUtils;
import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.event.osgi.handlers.AnalyticsTargets;
import com.valbevan.fusionreactor.fac.FACDetector;
import com.valbevan.fusionreactor.fac.Target;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Process-wide descriptor whose values are read from FusionReactor.configuration, with the derived
 * FRAM URL cached until a configuration event arrives.
 */
public class FRAMDescriptor implements IFRAMDescriptor, EventHandler {

	static private IFRAMDescriptor instance = null;

	/**
	 * Lazy singleton without synchronization, so two first callers could each create and register
	 * a handler. Registering requires FusionReactor.bundleContext to be set already.
	 */
	static public IFRAMDescriptor instance() {
		if (instance == null) {
			instance = new FRAMDescriptor();
			Dictionary<String, Object> props = new Hashtable<String, Object>();
			// Subscribing to "anyConfigurationChangeEvent" lets handleEvent drop the cached URL
			// whenever any setting changes.
			props.put(EventConstants.EVENT_TOPIC, "anyConfigurationChangeEvent");
			props.put("Service Name", FRAMDescriptor.class.getName());
			FusionReactor.bundleContext.registerService(EventHandler.class.getName(), instance, props);
		}
		return instance;
	}

	public boolean isFramAvailable() {
		if (getFRAMTarget() == null) {
			return false;
		}

		// Makes a remote call through FACDetector every time, and reports false with no call when
		// no target is set.
		return new FACDetector(getFRAMTarget()).detect().isOk();
	}

	/**
	 * Is this set as a locked mode? A locked mode is described as one where you
	 * cannot change the state of the descriptor. Calling methods which would
	 * change the state should result in a DescriptorLockedException
	 * 
	 * @return true if it is locked.
	 */
	public synchronized boolean isLocked() {
		return FusionReactor.configuration.getBooleanValue(CK_LOCKED);
	}

	public synchronized URL getFRAMTarget() {
	    // containsKey is used instead of a null check so that a cached null (unset or malformed)
	    // is not recomputed on every call.
	    if(!cache.containsKey(CK_FRAM)){
    		String val = FusionReactor.configuration.getStringValue(CK_FRAM);
    		if (val == null) {
    		    cache.put(CK_FRAM, null);
    		}
    		else {
    			if (!val.endsWith("/")) {
    				val = val + "/";
    			}
    			val = val + "frest.cfm";
    			try {
    				URL encodedFRAM = new URL(val);
    				// The value is stored encoded by the setters, so it is decoded before callers
    				// see it.
    				cache.put(CK_FRAM, URLUtils.getDecodedUrl(encodedFRAM));
                }
                catch (MalformedURLException e) {
                	// A malformed setting is cached as null, so getFRAMTarget returns null until
                	// the next configuration change clears the cache.
                	e.printStackTrace();
                	cache.put(CK_FRAM, null);
                }
    		}
	    }
	    
		return (URL)cache.get(CK_FRAM);
	}

	public synchronized void setFACMode(int mode) throws DescriptorLockedException, ConfigurationInvalidException {
		checkLock();
		// The mode is stored as its decimal string under "fram.sendmode", with no range check.
		FusionReactor.configuration.setValue("fram.sendmode", String.valueOf(mode));
	}

	/**
	 * Update who FusionReactorAdminMonitor is. If the state is locked we will
	 * throw an exception.
	 * 
	 * @throws DescriptorLockedException
	 *             if currently locked
	 * @throws ConfigurationInvalidException
	 */
	public synchronized void setFRAMTarget(URL url, String username, String password) throws DescriptorLockedException,
	        ConfigurationInvalidException {
		checkLock();
		try {
			// Username and password are embedded in the URL authority before encoding. A malformed
			// result is only printed, and the setting stays unchanged.
			FusionReactor.configuration.setValue(CK_FRAM, URLUtils.getEncodedUrl(URLUtils.createUrlWithAuthority(url, username, password)).toString());
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	public synchronized void setFRAMTarget(URL url) throws DescriptorLockedException, ConfigurationInvalidException {
		checkLock();
		FusionReactor.configuration.setValue(CK_FRAM, URLUtils.getEncodedUrl(url).toString());
	}

	public synchronized void clearFRAMTarget() throws DescriptorLockedException {
		checkLock();
	  
	    // The cache is cleared here as well as by the event, so the next read sees the removal
	    // right away.
	    cache.remove(CK_FRAM);   
		FusionReactor.configuration.removeKey(CK_FRAM);
	}

	/**
	 * There are certain actions that we do not want the users to be able to do.
	 * These actions will be locked once this has been set.
	 * 
	 * @param value
	 * @throws DescriptorLockedException
	 *             if currently locked
	 * @throws ConfigurationInvalidException
	 */
	public synchronized void setLocked(boolean value) throws DescriptorLockedException, ConfigurationInvalidException {
		checkLock();
		FusionReactor.configuration.setValue(CK_LOCKED, Boolean.toString(value));
	}
	
	public int getFACMode() {
		return FusionReactor.configuration.getIntValue("fram.sendmode", 1);
	}

	public Target[] getTargets() {
		List<Target> targets = AnalyticsTargets.getTargets();
		return targets.toArray(new Target[targets.size()]);
	}

	public Target getTarget(long hashCode) {
		for (Target target : AnalyticsTargets.getTargets()) {
			if (target.getHash() == hashCode) {
				return target;
			}
		}
		return null;
	}

	public int getCountNumber(long id) {
		Target target = getTarget(id);
		return target == null ? -1 : target.getCountNumber();
	}

	/**
	 * The remaining targets are renumbered from 0 in the configuration.
	 */
	public synchronized void deleteTarget(long hashCode) throws DescriptorLockedException {
		checkLock();
		List<Target> targets = AnalyticsTargets.getTargets();
		Map<String, String> changes = new HashMap<String, String>();
		int n = 0;
		for (Target target : targets) {
			if (target.getHash() != hashCode) {
				changes.put(AnalyticsTargets.CK_PREFIX + n + AnalyticsTargets.CK_URL_SUFFIX, URLUtils.getEncodedUrl(target.getURL()).toString());
				n++;
			}
		}
		if (n == targets.size()) {
			return;
		}
		AnalyticsTargets.clearTargets();
		changes.put(AnalyticsTargets.CK_COUNT, String.valueOf(n));
		FusionReactor.configuration.applyChanges(changes);
	}

	public short getPollType() {
		return getPoll()[0] == -1 ? (short) 0 : (short) 1;
	}

	public int getPollInterval() {
		int[] poll = getPoll();
		return poll[0] == -1 ? poll[1] : 0;
	}

	public int getPollHours() {
		int[] poll = getPoll();
		return poll[0] == -1 ? 0 : poll[0];
	}

	public int getPollMinutes() {
		int[] poll = getPoll();
		return poll[0] == -1 ? 0 : poll[1];
	}

	/**
	 * Reads "poll": "HH:MM" for a daily rotation, else the minutes between rotations (60 if unset).
	 * 
	 * @return {hours, minutes} for a daily rotation, {-1, interval} otherwise
	 */
	private int[] getPoll() {
		String poll = FusionReactor.configuration.getStringValue("poll");
		if (poll == null || poll.trim().length() == 0) {
			poll = "60";
		}
		int colon = poll.indexOf(':');
		if (colon > -1) {
			return new int[] { Integer.parseInt(poll.substring(0, colon).trim()), Integer.parseInt(poll.substring(colon + 1).trim()) };
		}
		return new int[] { -1, Integer.parseInt(poll.trim()) };
	}

	public boolean useNewLoggers() {
		return FusionReactor.configuration.getBooleanValue("loggers.new", false);
	}

	public synchronized void setUseNewLoggers(boolean useNewLoggers) throws DescriptorLockedException {
		checkLock();
		FusionReactor.configuration.setValue("loggers.new", String.valueOf(useNewLoggers));
	}

	public boolean isTransferEnabled() {
		return FusionReactor.configuration.getBooleanValue("fac.processor.enable", true);
	}

	private volatile boolean bypassLock = false;

	public void setBypassLock(boolean value) {
		bypassLock = value;
	}

	private void checkLock() throws DescriptorLockedException {
		if (!bypassLock && isLocked()) {
			throw new DescriptorLockedException();
		}
	}

	/**
	 * @return a view of FusionReactor's own configuration
	 */
	public IConfiguration getUnderlyingConfiguration() {
		return new IConfiguration() {
			public String get(String key) {
				return FusionReactor.configuration.getStringValue(key);
			}

			public String get(String key, String defaultValue) {
				return FusionReactor.configuration.getStringValue(key, defaultValue);
			}

			public void put(String key, String value) {
				FusionReactor.configuration.setValue(key, value);
			}

			public void put(Map values) {
				FusionReactor.configuration.applyChanges(values);
			}

			public void startBatch() {
			}

			public void endBatch() {
			}
		};
	}

    /**
     * Holds at most the CK_FRAM entry. handleEvent clears it without holding the object lock.
     */
    private Map<String, Object> cache = new HashMap<String, Object>();

    public void handleEvent(Event event) {
        //If the configuration changes, this could result in the descriptor changing state..
        cache.clear();
        
    }
}
