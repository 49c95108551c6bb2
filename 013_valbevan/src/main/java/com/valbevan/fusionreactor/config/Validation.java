package com.valbevan.fusionreactor.config;

/**
 * Holder of the configuration validation failure type. A configuration whose value does not fit
 * the key's data type, or which lacks a mandatory key, is rejected with a
 * {@link ConfigurationInvalidException} that names the key, its type, the offending value and, for
 * constant lists, the values that would have been accepted.
 */
public class Validation {

    /**
     * Thrown when a configuration, or a single configuration value, fails validation.
     * <p>
     * The exception types set by the validators are: 0 = mandatory key missing, 1 = invalid special
     * constant, 2 = unknown key, 3 = value not convertible to its type, 4 = blank or missing value.
     */
    public static class ConfigurationInvalidException extends Exception {

        private static final long serialVersionUID = 1L;

        private String key = null;

        private Integer keytype = null;

        private String value = null;

        private int exceptionType = -1;

        private String validSpecials = null;

        public ConfigurationInvalidException() {
            super();
        }

        public ConfigurationInvalidException(String message) {
            super(message);
        }

        public ConfigurationInvalidException(String message, Throwable cause) {
            super(message, cause);
        }

        public ConfigurationInvalidException(Throwable cause) {
            super(cause == null ? null : cause.getMessage(), cause);
        }

        /**
         * @return the configuration key that failed validation, or null when not known
         */
        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        /**
         * @return the data type the key was validated against, or null when not known
         */
        public Integer getKeytype() {
            return keytype;
        }

        public void setKeytype(Integer keytype) {
            this.keytype = keytype;
        }

        /**
         * @return the value that was rejected
         */
        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        /**
         * @return the kind of failure (see the class comment), -1 when not set
         */
        public int getExceptionType() {
            return exceptionType;
        }

        public void setExceptionType(int exceptionType) {
            this.exceptionType = exceptionType;
        }

        /**
         * @return the comma-separated constant values the key accepts, for an invalid constant
         */
        public String getValidSpecials() {
            return validSpecials;
        }

        public void setValidSpecials(String validSpecials) {
            this.validSpecials = validSpecials;
        }
    }
}
