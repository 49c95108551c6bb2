/*
 * Keeps poll, target and mode settings in memory and mirrors them to a properties file.
 * Construction applies fixed defaults, then loads the file only if it is readable and its
 * modification time differs from the stored one. Most setters change a field and then call save.
 * Save refuses to write when locked unless bypassLock is set, rewrites the whole file with targets
 * renumbered in sorted order, and then notifies registered watchers. Instance methods lock the
 * object, while target-list operations lock the list itself.
 */
package com.valbevan.fusionreactor.fac.processor.framd;

import com.valbevan.config.IConfiguration;
import com.valbevan.fusionreactor.URLUtils;
import com.valbevan.fusionreactor.config.IConfigurationWatcher;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.fac.FACDetector;
import com.valbevan.fusionreactor.fac.Target;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class FRAMDescriptor_Old implements IFRAMDescriptor
{
	public FRAMDescriptor_Old(File file)
	{
		this.file = file;
		startup();
	}

	public FRAMDescriptor_Old()
	{
		// Resolves to <install_location>/instance/<name>/conf/fram.conf, with both parts read from
		// the global configuration.
		File confFolder = new File(FusionReactor.configuration.getStringValue("install_location") + "/instance/" + FusionReactor.configuration.getStringValue("name") + "/conf");
		file = new File(confFolder,"fram.conf");

		startup();
	}

	public synchronized boolean isAvailable()
	{
		// Reads the global configuration with a default of true and does not look at the
		// descriptor file.
		return FusionReactor.configuration.getBooleanValue("fac.processor.rest.use.fram", true);
	}

	public synchronized boolean isFramAvailable() {
		// Needs both a readable descriptor file and a stored FRAM target; only then does it run a
		// live detection against that target.
		if(descriptorFileIsAvailable() && getFRAMTarget() != null) {
			FACDetector detector = new FACDetector(getFRAMTarget());
			return detector.detect().isOk();
		}

		return false;
	}

	/**
	 * Compares the file's modification time with the last one seen and stores the new one. A true
	 * result is therefore consumed: a second call returns false until the file is modified again.
	 */
	public synchronized boolean hasChanged()
	{
		if(!descriptorFileIsAvailable())  {
			return false;
		}

		long currentTime = file.lastModified();

		if (currentTime != fileDeltaTime)
		{

			fileDeltaTime = currentTime;
			return true;
		}
		else
		{
			return false;
		}
	}

	public synchronized boolean isLocked()
	{
		return locked;
	}

	public synchronized boolean isTransferEnabled()
	{
		return transferEnabled;
	}

	public synchronized int getFACMode()
	{
		return facMode;
	}

	public synchronized Target[] getTargets()
	{
		return (Target[]) targets.toArray(new Target[targets.size()]);
	}

	public synchronized URL getFRAMTarget()
	{
		return framTarget;
	}

	public synchronized short getPollType()
	{
		return pollType;
	}

	public synchronized int getPollInterval()
	{
		return pollInterval;
	}

	public synchronized int getPollHours()
	{
		return pollHours;
	}

	public synchronized int getPollMinutes()
	{
		return pollMinutes;
	}

	public synchronized void setPollInterval(int interval) throws DescriptorLockedException
	{
		// pollType 0 means a repeating interval and 1 means a fixed time of day; save and
		// decodePollType use the same encoding.
		pollType = 0;
		pollInterval = interval;

		save();
	}

	public synchronized void setPollTime(String time) throws DescriptorLockedException
	{
		pollType = 1;
		// Expects "H:M", for example "02:30" giving hours 2 and minutes 30. Input without a colon
		// throws ArrayIndexOutOfBoundsException, and non-numeric parts throw
		// NumberFormatException.
		pollHours = Integer.parseInt(time.split(":")[0]);
		pollMinutes = Integer.parseInt(time.split(":")[1]);

		save();
	}

	public synchronized void setLocked(boolean locked) throws DescriptorLockedException
	{
		this.locked = locked;
		save();
	}


	public void setTransferEnabled(boolean enabled) throws DescriptorLockedException
	{
		transferEnabled = enabled;
		save();
	}

	public void setFACMode(int mode) throws DescriptorLockedException
	{
		facMode = mode;
		save();
	}

	public synchronized void setFRAMTarget(URL url, String username, String password) throws DescriptorLockedException
	{
		try {
			// If the URL cannot be built, framTarget keeps its previous value and save still
			// writes the file.
			framTarget = URLUtils.createUrlWithAuthority(url, username, password);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		save();
	}

	public synchronized void setFRAMTarget(URL url) throws FRAMConcurrentUpdateException, DescriptorLockedException
	{
		framTarget = url;
		save();
	}

	/**
	 * Default add target function
	 */
	public void addTarget(URL url, String username, String password, int countNum)
			throws DescriptorLockedException
	{
		try {
			URL urlTarget = URLUtils.createUrlWithAuthority(url, username, password);

			// A target with the same composite hash is removed first, and that removal saves on
			// its own, so re-adding a URL replaces it rather than duplicating it.
			if (getTarget(URLUtils.getCompositeHashcode(urlTarget)) != null)
				deleteTarget(URLUtils.getCompositeHashcode(urlTarget));

			// Integer.MAX_VALUE means append. Any other value is used as a list index: with two
			// targets, countNum 1 inserts between them, while a value above the size throws
			// IndexOutOfBoundsException.
			if (countNum != Integer.MAX_VALUE)
				targets.add(countNum, new Target(urlTarget, countNum));
			else
				targets.add(new Target(urlTarget, countNum));

			save();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	public void clearTargets() throws DescriptorLockedException
	{

		// Locks the list rather than the instance; save then takes the instance lock separately.
		synchronized (targets)
		{
			targets.clear();
		}
		save();

	}

	public Target getTarget(long hashCode)
	{
		synchronized (targets)
		{
			for (Iterator i = targets.iterator(); i.hasNext();) {
				Target u = (Target) i.next();

				if (u.getHash() == (hashCode))
					return u;
			}
		}
		return null;

	}

	public void deleteTarget(long hashCode) throws DescriptorLockedException
	{

		synchronized (targets)
		{
			// Saves after each match while still holding the list lock, so several targets sharing
			// one hash cause several writes.
			for (Iterator i = targets.iterator(); i.hasNext();) {
				Target target = (Target) i.next();

				target.getURL();
				if (target.getHash() == hashCode) {
					i.remove();
					save();
				}
			}
		}
	}

	public void clearFRAMTarget() throws DescriptorLockedException
	{
		framTarget = null;
		save();
	}

	/**
	 * Removes only from memory without saving; the change reaches the file on the next save from
	 * any other setter.
	 */
	public void deleteTarget(Target url)
	{
		synchronized (targets)
		{
			targets.remove(url);
		}
	}

	public void setPoll(String pollValue) throws DescriptorLockedException
	{
		if(pollValue == null)
			return;

		// A colon selects fixed-time mode and anything else is parsed as an interval. Nothing is
		// written if the mode and values already match, for example "60" when interval mode with
		// 60 is already set.
		if (pollValue.indexOf(':') > -1)
		{
			int hours = Integer.parseInt(pollValue.split(":")[0]);
			int minutes = Integer.parseInt(pollValue.split(":")[1]);
			short type = 1;

			if (getPollType() != type || getPollHours() != hours || getPollMinutes() != minutes)
			{
				setPollTime(pollValue);
				save();
			}
		}
		else
		{
			int interval = Integer.parseInt(pollValue);
			short type = 0;

			if ((getPollType() != type) || (getPollInterval() != interval))
			{
				setPollInterval(interval);
				save();
			}
		}
	}

	public void addConfigurationWatcher(IConfigurationWatcher watcher) {
		configurationWatchers.add(watcher);
	}

	public void removeConfigurationWatcher(IConfigurationWatcher watcher) {
		configurationWatchers.remove(watcher);
	}

	public void setBypassLock(boolean value) {
		bypassLock  = value;
	}

	public boolean getBypassLock() {
		return bypassLock;
	}

	public boolean useNewLoggers() {
		return this.useNewLoggers;
	}

	public void setUseNewLoggers(boolean useNewLoggers) throws DescriptorLockedException {
		this.useNewLoggers = useNewLoggers;
		save();
	}

	private boolean bypassLock = false;

	private File file;
	/**
	 * Last modification time seen by hasChanged; -1 guarantees the first check after setDefaults
	 * reports a change.
	 */
	private long fileDeltaTime = -1;

	private List targets;
	private URL framTarget;

	private short pollType = -1;
	private int pollHours;
	private int pollMinutes;
	private int pollInterval;

	private boolean transferEnabled = true;
	private int facMode = 1;

	private boolean useNewLoggers = false;

	private boolean locked = false;

	private List configurationWatchers = new ArrayList();

	private synchronized void setDefaults()
	{
		fileDeltaTime = -1;

		targets = new ArrayList();

		String defaultSchedMode = "PERIODIC";
		String defaultSchedValue = "60";

		// With the fixed strings above, defaults are interval mode with a 60 interval.
		if (defaultSchedMode.equals("PERIODIC"))
		{
			pollType = 0;

			pollInterval = Integer.parseInt(defaultSchedValue);
		}
		else
		{
			pollType = 1;

			pollHours = Integer.parseInt(defaultSchedValue.split(":")[0]);
			pollMinutes = Integer.parseInt(defaultSchedValue.split(":")[1]);
		}

		transferEnabled = true;
	}

	private final synchronized void startup()
	{
		setDefaults();

		// When the file is absent or unreadable, the defaults stand and no file is created until a
		// setter saves.
		if (file.exists() && file.canRead())
		{
			checkAndRepopulate();
		}
	}

	private synchronized void checkAndRepopulate()
	{
		if (hasChanged())
		{
			load();
		}
	}

	/**
	 * Loads the descriptor settings from the properties file.
	 */
	private synchronized void load()
	{
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(file))
		{
			p.load(in);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		String strPollTime = p.getProperty("poll");

		if (strPollTime.indexOf(':') > -1)
		{
			pollHours = Integer.parseInt(strPollTime.split(":")[0]);
			pollMinutes = Integer.parseInt(strPollTime.split(":")[1]);
			pollType = 1;
		}
		else
		{
			pollInterval = (Integer.valueOf(strPollTime)).intValue();
			pollType = 0;
		}

		try
		{
			// framTarget is cleared first. A malformed fram.target value returns early, leaving
			// the targets, flags and mode at their previous values.
			framTarget = null;

			if (p.getProperty("fram.target") != null)
			{
				URL encodedFRAM = new URL(p.getProperty("fram.target"));

				framTarget = URLUtils.getDecodedUrl(encodedFRAM);
			}
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
			return ;
		}

		targets.clear();

		Iterator entries = p.entrySet().iterator();
		while (entries.hasNext())
		{
			Map.Entry entry = (Map.Entry) entries.next();

			String key = (String) entry.getKey();
			String value = (String) entry.getValue();

			if (key.startsWith("target."))
			{
				// The suffix after "target." becomes the count number; a non-numeric suffix throws
				// NumberFormatException. A malformed URL skips only that entry.
				int countNum = Integer.parseInt(key.substring("target.".length()));

				try
				{
					URL url = new URL(value);

					url = URLUtils.getDecodedUrl(url);

					targets.add(new Target(url, countNum));
				}
				catch (MalformedURLException e)
				{
					e.printStackTrace();
				}
			}
		}

		Collections.sort(targets);

		// Flags are true only for the exact string "true"; any other value, including "TRUE",
		// reads as false.
		locked = p.getProperty("locked", Boolean.toString(false)).equals("true");

		transferEnabled = p.getProperty("fac.processor.enable", Boolean.toString(true)).equals("true");

		facMode = Integer.parseInt(p.getProperty("fram.sendmode", Integer.toString(1)));
		
		useNewLoggers = p.getProperty("loggers.new", Boolean.toString(false)).equals("true");
	}

	public int getCountNumber(long id)
	{
		Target url = getTarget(id);

		// Returns -1 when no target has this hash.
		if (url != null)
			return url.getCountNumber();
		else
			return -1;
	}

	private synchronized void save() throws DescriptorLockedException
	{
		// The caller has already changed the field, so when this throws, memory and file disagree
		// until a later save succeeds.
		if(!bypassLock && isLocked()) {
			throw new DescriptorLockedException();
		}

		Properties p = new Properties();

		if (getPollType() == 1)
			p.setProperty("poll", String.valueOf(getPollHours()) + ":" + String.valueOf(getPollMinutes()));
		else 
			p.setProperty("poll", String.valueOf(getPollInterval()));

		if (getFRAMTarget() != null)
			p.setProperty("fram.target", URLUtils.getEncodedUrl(getFRAMTarget()).toString());

		// Targets are written as target.0, target.1 and so on in sorted order. Stored numbers 0, 2
		// and 5 become 0, 1 and 2 in the file, while the Target objects in memory keep their old
		// numbers.
		int n = 0;

		Collections.sort(targets);

		for (Iterator iterTarget = targets.iterator(); iterTarget.hasNext();)
		{
			Target target = (Target) iterTarget.next();

			URL url = target.getURL();

			URL encoded = URLUtils.getEncodedUrl(url);

			p.setProperty("target." + String.valueOf(n++), encoded.toString());
		}

		p.setProperty("locked", Boolean.toString(isLocked()));
		p.setProperty("fac.processor.enable", Boolean.toString(isTransferEnabled()));
		p.setProperty("fram.sendmode", Integer.toString(getFACMode()));
		
		p.setProperty("loggers.new", Boolean.toString(useNewLoggers()));

		// Write failures are only printed, and watchers are still notified afterwards.
		try (FileOutputStream out = new FileOutputStream(file))
		{
			p.store(out, null);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		notifyWatchers();
	}

	private boolean descriptorFileIsAvailable() {
		return file != null && file.exists() && file.isFile() && file.canRead();
	}

	private void notifyWatchers() {
		// Iterates over an array copy, so a watcher that adds or removes watchers during its
		// callback does not disturb this loop.
		IConfigurationWatcher[] watchers = (IConfigurationWatcher[]) configurationWatchers.toArray(new IConfigurationWatcher[configurationWatchers.size()]);

		for(int i = 0; i < watchers.length; i++) {
			IConfigurationWatcher watcher = watchers[i];

			watcher.configurationChanged();
		}
	}

	public short decodePollType(String stringValue)
	{
		// Case-insensitive: "periodic" or "Interval" give 0, and any other text gives 1; null
		// throws NullPointerException.
		if (stringValue.toUpperCase().equals("PERIODIC")
				|| stringValue.toUpperCase().equals("INTERVAL"))
		{
			return 0;
		}
		else
		{
			return 1;
		}
	}

	public IConfiguration getUnderlyingConfiguration() {
		//Not available for this descriptor type
		return null;
	}

	public boolean listenOnJ2eeChannel() {
		return false;
	}
}
