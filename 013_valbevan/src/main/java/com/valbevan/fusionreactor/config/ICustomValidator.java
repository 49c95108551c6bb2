package com.valbevan.fusionreactor.config;

import java.util.Properties;

/**
 * The data type of a configuration key whose value needs a check of its own. It is stored in
 * {@link Configuration#allKeys} in place of a key type, and {@link Configuration#assertValidity()}
 * hands it the key and all the configuration's values.
 */
public interface ICustomValidator {

    /**
     * @param key the key being validated
     * @param elements all the values of the configuration being validated
     * @throws ConfigurationInvalidException if the key's value is not acceptable
     */
    public void validate(String key, Properties elements) throws ConfigurationInvalidException;
}
