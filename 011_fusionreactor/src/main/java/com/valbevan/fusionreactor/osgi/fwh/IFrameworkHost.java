package com.valbevan.fusionreactor.osgi.fwh;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;

/**
 * Implementation specific methods that manage the osgi framework.
 */
public interface IFrameworkHost {

	/**
	 * Each list holds wrappers, so callers get the manifest-derived platform, edition and level as
	 * well as the bundle.
	 */
	public List<BundleWrapper> getAllBundles();
	
	public List<BundleWrapper> getAutoStartBundles();

	public List<BundleWrapper> getPluginBundles();

	public String getFrameworkName();
	
	public String getFrameworkVersion();

	public int getFrameworkStartLevel();

	public Date getStartupTime();
	
	public void startBundle(String bundleModule);
	
	public void stopBundle(String bundleModule);

	public List<BundleWrapper> getInhibitedBundles();

	/**
	 * Takes the raw OSGi bundle, so a caller need not wrap it first.
	 */
	public boolean isInhibitedBundle(Bundle b);

	/**
	 * Return what level the framework is at. Often this is the same as getFrameworkStartLevel
	 * but in some circumstances this differs.
	 * @return 1 = Early startup period, 2+ = mature state of the system.
	 */
	int getFrameworkLevel();

	/**
	 * Key/value view of the framework's configuration properties.
	 */
	Map<String,String> getFrameworkProperties();

	/**
	 * This takes the field values from the MANIFEST jar values and works out the overall platform level.
	 * Values are the TYPE_ constants defined in IBundlePlatformTypes.
	 */
	int getPlatformType();

}
