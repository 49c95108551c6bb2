package com.valbevan.fusionreactor.plugin.caps;

/**
 * The Interface IEssential. Marker interface for plugins with Essential capability.
 * <p/>
 */
public interface IEssential {
}
