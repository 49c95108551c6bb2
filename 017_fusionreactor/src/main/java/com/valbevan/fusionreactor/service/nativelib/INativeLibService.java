package com.valbevan.fusionreactor.service.nativelib;

/**
 * Service view onto the native library; the library may be absent, so callers must handle a null
 * manager.
 */
public interface INativeLibService
{

    /**  Get the native library manager */
	public INativeLibrary getNativeLibrary();

}
