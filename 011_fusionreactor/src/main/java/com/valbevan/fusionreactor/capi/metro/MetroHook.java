/*
 * Holds one IMetroAPI in a static field; getInstance returns null until setInstance has been
 * called.
 */
package com.valbevan.fusionreactor.capi.metro;

public class MetroHook {
    private static IMetroAPI INSTANCE = null;

    public static void setInstance( IMetroAPI metroAPI ) {
        MetroHook.INSTANCE = metroAPI;
    }

    public static IMetroAPI getInstance() {
        return INSTANCE;
    }
}
