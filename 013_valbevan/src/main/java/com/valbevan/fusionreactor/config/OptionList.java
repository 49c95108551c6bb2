package com.valbevan.fusionreactor.config;

/**
 * The data type of a configuration setting whose value must be one of a fixed list of options, as
 * {@link ConfigSettings} uses it. The options are compared exactly, case included.
 */
public class OptionList extends ConstantKeytypeSpecialsList {

    /**
     * @param options the accepted values, comma-separated without spaces
     */
    public OptionList(String options) {
        super(options);
    }

    /**
     * @return the accepted values, comma-separated
     */
    public String getOptions() {
        return getSpecialsList();
    }
}
