package com.valbevan.fusionreactor.plugin.reports;

import java.io.IOException;

/**
 * Interface to store configuration values for reports.
 *
 */
public interface IReportConfiguration {
	/**
	 * Provides an interface for client code to query whether a report is active.
	 * <p>
	 * Basically just a direct query against the backing store looking up the shared action cookie's
	 * value as a boolean.
	 *
	 * @return the currently stored value - suitable for populating UI components.
	 */
	boolean isActive();
	
	/**
	 * Provides an interface for client code to query whether a report is active.
	 * <p>
	 * Basically just a direct query against the backing store looking up the specified action cookie's
	 * value as a boolean.
	 * 
	 * @param key the id of the report - suitable for populating UI components.
	 * 
	 * @return the currently stored value - suitable for populating UI components.
	 */
	boolean isActive(String key);
	
	/**
	 * Provides a pre-populated array of e-mail addresses for the specified report.
	 *
	 * @param key the id of the report - suitable for populating UI components.
	 * 
	 * @return a pre-populated array of e-mail addresses for the specified report
	 */
	String[] recipientsFor(String key);

	/**
	 * @see IReportConstants#SEND_HOUR_KEY Get the stored hour for sending reports.
	 *
	 * @return the hour to send at in 24 hour
	 */
	short getSendHour();

	/**
	 * @see IReportConstants#SEND_MIN_KEY Get the stored minute for sending reports.
	 *
	 * @return the minute to send at.
	 */
	short getSendMinute();

	/**
     * @see IReportConstants#END_HOUR_KEY
     *
     * @return the hour for the end of the time range in 24 hour
     */
    short getEndHour();

    /**
     * @see IReportConstants#END_MIN_KEY
     *
     * @return the minute for the end of the time range
     */
    short getEndMinute();
	
	/**
	 * Provides an interface for client code to update a configuration value.
	 * <p>
	 * One of the storage backing mechanisms used this to store complicated delayed processing of the
	 * updated value. Potentially other storage mechanisms may also wish to react appropriately to
	 * changes - which previously would require a temporary, periodic polling solution, or another
	 * explicitly separated mechanism for detecting that the API's internals had updated the values in
	 * the backing store.
	 * 
	 * @param key the id of the action cookie to be updated - suitable for retrieving and converting
	 *   the value back into a form that the user can understand.
	 * @param value the new value to be stored.
	 */
	void updateValue(String key, String value);

	/**
	 * Provides a string value for the specified key. If it returns {@code null} then the value was not
	 * found.
	 * 
	 * @param key the id of the value to be retrieved
	 * 
	 * @return The string value.
	 */
	String getValue(String key);

	/**
	 * Provides a Number value for the specified key. If it returns {@code null} then the value was not
	 * found.
	 *
	 * @param key the id of the value to be retrieved
	 *
	 * @return The Number value.
	 */
	Number getNumber(String key);

	/**
	 * Saves the configuration to the system file
	 * @throws IOException if we fail to store the configuration
	 */
	void save() throws IOException;
}
