package com.valbevan.fusionreactor.config;

/**
 * The data type of a configuration key whose value must be one of a fixed set of constants, for
 * example "ABORT,QUEUE,NOTIFY". The values are compared exactly, case included.
 */
public class ConstantKeytypeSpecialsList {

    private final String specialsList;

    /**
     * @param specialsList the accepted values, comma-separated without spaces
     */
    public ConstantKeytypeSpecialsList(String specialsList) {
        this.specialsList = specialsList;
    }

    /**
     * @return the accepted values, comma-separated
     */
    public String getSpecialsList() {
        return specialsList;
    }

    public String toString() {
        return specialsList;
    }
}
