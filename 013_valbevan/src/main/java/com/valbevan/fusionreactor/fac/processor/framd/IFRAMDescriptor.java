package com.valbevan.fusionreactor.fac.processor.framd;

import com.valbevan.config.IConfiguration;
import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.fac.Target;

import java.net.URL;

/**
 * We need to be able to retrieve and hold onto the location of our remote
 * services, what's more though, there are some users in which we want those
 * settings to be locked and only those with privileged access to the
 * installation of FusionReactor to be able to change these settings. <br/>
 * <br/>
 * This descriptor should be looked as a "for FusionReactor Settings Only".
 * 
 */
public interface IFRAMDescriptor {

    /**
     * Is FRAM available? It could be there is no FRAM target set, or it could
     * be we can't contact it.
     * <p>
     * <b>WARNING</b>:This will make a remote REST call
     * </p>
     * 
     * @return true if there is a valid FACService.
     */
    public boolean isFramAvailable();

	
	/**
	 * Is this set as a locked mode? A locked mode is described as one where you
	 * cannot change the state of the descriptor. Calling methods which would
	 * change the state should result in a DescriptorLockedException
	 * 
	 * @return true if it is locked.
	 */
	public boolean isLocked();

	/**
	 * What is the target location of the FACService? If this has not been
	 * defined then it will be null.
	 * 
	 * @return null if not defined otherwise a URL.
	 */
	public URL getFRAMTarget();

	/**
	 * Set the mode for which we will write out the data.
	 * 
	 * @throws ConfigurationInvalidException
	 */
	public void setFACMode(int mode) throws DescriptorLockedException, ConfigurationInvalidException;

	/**
	 * Update who FusionReactorAdminMonitor is. If the state is locked we will
	 * throw an exception.
	 * 
	 * @throws DescriptorLockedException
	 *             if currently locked
	 * @throws ConfigurationInvalidException
	 */
	public void setFRAMTarget(URL url, String username, String password) throws FRAMConcurrentUpdateException, DescriptorLockedException,
	        ConfigurationInvalidException;

	/**
	 * Update who FusionReactorAdminMonitor is. If the state is locked we will
	 * throw an exception.
	 * 
	 * @throws DescriptorLockedException
	 *             if currently locked
	 * @throws ConfigurationInvalidException
	 */
	public void setFRAMTarget(URL url) throws FRAMConcurrentUpdateException, DescriptorLockedException,
	        ConfigurationInvalidException;

	/**
	 * Removes the stored target, so getFRAMTarget will return null afterwards.
	 */
	public void clearFRAMTarget() throws DescriptorLockedException;

	/**
	 * There are certain actions that we do not want the users to be able to do.
	 * These actions will be locked once this has been set.
	 * 
	 * @param value
	 * @throws DescriptorLockedException
	 *             if currently locked
	 * @throws ConfigurationInvalidException
	 */
	public void setLocked(boolean value) throws DescriptorLockedException, ConfigurationInvalidException;

	/**
	 * @return the FusionAnalytics Connector mode (see FRAMMode)
	 */
	public int getFACMode();

	/**
	 * @return the FusionAnalytics DataCollector targets, in order
	 */
	public Target[] getTargets();

	/**
	 * @param hashCode the id of the target (see Target.getHash())
	 * @return the target, or null if there is none with this id
	 */
	public Target getTarget(long hashCode);

	/**
	 * @param id the id of the target (see Target.getHash())
	 * @return the position of the target in the list, or -1 if there is none with this id
	 */
	public int getCountNumber(long id);

	/**
	 * Removes every target with the given id.
	 * 
	 * @throws DescriptorLockedException
	 *             if currently locked
	 */
	public void deleteTarget(long hashCode) throws DescriptorLockedException;

	/**
	 * @return 0 if logs are rotated every {@link #getPollInterval()} minutes, 1 if once a day at
	 *         {@link #getPollHours()}:{@link #getPollMinutes()}
	 */
	public short getPollType();

	public int getPollInterval();

	public int getPollHours();

	public int getPollMinutes();

	/**
	 * @return true if the centralized archive and rotation log engine is used
	 */
	public boolean useNewLoggers();

	/**
	 * @throws DescriptorLockedException
	 *             if currently locked
	 */
	public void setUseNewLoggers(boolean useNewLoggers) throws DescriptorLockedException;

	/**
	 * @return true if the FusionAnalytics Connector transfers logs
	 */
	public boolean isTransferEnabled();

	/**
	 * Lets changes through even while the descriptor is locked.
	 */
	public void setBypassLock(boolean value);

	/**
	 * @return the configuration the descriptor's instance runs with, or null if the descriptor
	 *         has none
	 */
	public IConfiguration getUnderlyingConfiguration();

	/**
	 * Configuration key for the base FRAM address. "frest.cfm" is appended to it on read.
	 */
	public static final String CK_FRAM = "fram.target";
	/**
	 * Configuration key holding the lock flag as "true" or "false".
	 */
	public static final String CK_LOCKED = "locked";

}
