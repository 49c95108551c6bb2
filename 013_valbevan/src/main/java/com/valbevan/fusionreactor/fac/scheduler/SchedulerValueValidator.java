package com.valbevan.fusionreactor.fac.scheduler;

import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;

/**
 * Validate the value for the scheduler
 */
public class SchedulerValueValidator {

    /**
     * Validate the mode and value
     *
     * @param mode
     *         the modes
     * @param value
     *         the value to validate against the chosen mode.
     *
     * @throws ConfigurationInvalidException
     *         if there is no valid mode
     *         if the mode is {@link SchedulerTask#POLL_INTERVAL}
     *         <ul>
     *         <li>if the mode does not have a valid value
     *         </ul>
     *         if the mode is {@link SchedulerTask#POLL_FIXED}
     *         <ul>
     *         <li>if the mode is not valid
     *         <li>if the value has less or greater than 2 parts when split by ':'
     *         <li>if a part of the time fails {@link Integer#parseInt(String)}
     *         </ul>
     */
    public void validate(short mode, String value)
            throws ConfigurationInvalidException {
        // need to try and parse the string value
        if (mode == SchedulerTask.POLL_INTERVAL) {
            try {
                // Zero, a negative number, null or a non-integer all end up as the same
                // positive-integer error.
                int i = Integer.parseInt(value);
                if (i <= 0)
                    throw new NumberFormatException();

            } catch (NumberFormatException nfe) {
                // not a positive integer, reject the value
                throw new ConfigurationInvalidException(
                        "For 'Periodic' mode, the value must be an integer greater than zero.", nfe);
            }
        } else {
            ConfigurationInvalidException cie = new ConfigurationInvalidException(
                    "For 'Fixed' mode, the value must be of the form HH:MM");
            if (value == null)
                throw cie;

            // split drops trailing empty parts, so "12:" gives one part and is rejected. " 1:2"
            // fails parseInt.
            String[] splits = value.split(":");
            if (splits.length != 2)
                throw cie;
            try {
                int h = Integer.parseInt(splits[0]);
                int m = Integer.parseInt(splits[1]);
                // The hour is limited to 0–23 and the minute to 0–59, the ranges scheduleFixed
                // passes to Calendar.
                if (h < 0 || h > 23)
                    throw cie;

                if (m < 0 || m > 59)
                    throw cie;

            } catch (NumberFormatException nfe) {
                throw cie;
            }
        }
    }
}
