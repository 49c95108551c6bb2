/*
 * Holds a library base name for loading and its full file name for logging.
 */
package com.valbevan.fusionreactor.service.nativelib.impl;

public class NativeLib
{
	String baseName;
	String file;

	NativeLib( String b,
			String f )
	{
		baseName = b;
		file = f;
	}
}
