package com.valbevan.fusionreactor.codecs;

/**
 * The password encoding of the configuration, under the name the configuration and its commands use;
 * the work is done by {@link com.valbevan.fusionreactor.toolkit.encrypt.Des}, so values encoded by
 * either name decode by the other.
 */
public final class Des {

    private Des() {
    }

    /**
     * @see com.valbevan.fusionreactor.toolkit.encrypt.Des#enc(String)
     */
    public static String enc(String plain) {
        return com.valbevan.fusionreactor.toolkit.encrypt.Des.enc(plain);
    }

    /**
     * @see com.valbevan.fusionreactor.toolkit.encrypt.Des#dec(String)
     */
    public static String dec(String encoded) {
        return com.valbevan.fusionreactor.toolkit.encrypt.Des.dec(encoded);
    }
}
