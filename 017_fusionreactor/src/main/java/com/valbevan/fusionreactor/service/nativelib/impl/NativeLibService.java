/*
 * Loads a platform-specific native library when the OSGi component activates and exposes a
 * NativeManager through getNativeLibrary. activate derives the library name from os.name, os.arch
 * and the VM data model, calls System.loadLibrary, and only then creates the NativeManager, so a
 * failed load leaves the library reference null. deactivate clears that reference again. Progress
 * and failures are reported through the LogService set by the bind and unbind methods.
 */
package com.valbevan.fusionreactor.service.nativelib.impl;

import com.valbevan.fusionreactor.service.nativelib.INativeLibService;
import com.valbevan.fusionreactor.service.nativelib.INativeLibrary;
import com.valbevan.fusionreactor.trace.NativeManager;

import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

public class NativeLibService implements INativeLibService
{
	/**
	 * Set and cleared by bindLogService and unbindLogService; activate and deactivate log through
	 * it.
	 */
	private LogService logService = null;

	/**
	 * Null until activate loads the library, and null again after a failed load or after
	 * deactivate; getNativeLibrary returns it as is.
	 */
	private INativeLibrary nativeLibrary = null;


	/**
	 *  OSGi Life-cycle method invoked when the Bundle is being Activated (started)
	 *
	 *  @param componentContext ComponentContext                OSGi life-cycle component context
	 *  @exception java.lang.Throwable
	 */
	protected void activate( ComponentContext componentContext )
	throws Throwable
	{
		NativeLib nativeLib = generateNativeLibName();

		try
		{
			StringBuffer sb = new StringBuffer();
			sb.append( "Loading native library : " ).append( nativeLib.baseName ).append( " [" ).append( nativeLib.file ).append( "]" );
			logService.log( LogService.LOG_INFO, sb.toString() );

		
			// Takes the base name, not the file name, because the JVM adds the platform prefix and
			// extension itself; for example, FusionReactor-linux-x86_64 resolves to
			// libFusionReactor-linux-x86_64.so.
			System.loadLibrary( nativeLib.baseName );

			// Created only after loadLibrary succeeds, so its native methods have an
			// implementation to bind to.
			nativeLibrary = new NativeManager();

			sb = new StringBuffer();
			sb.append( "Native library : " ).append( nativeLib.baseName ).append( " [" ).append( nativeLib.file ).append( "] loaded." );
			logService.log( LogService.LOG_INFO, sb.toString() );
		}
		catch (Throwable t)
		{

			StringBuffer sb = new StringBuffer();
			sb.append( "Failed to load native library : " ).append( nativeLib.baseName ).append( " [" ).append( nativeLib.file ).append( "]" );
			// The failure is logged as a warning and swallowed, so activation completes with
			// nativeLibrary still null.
			logService.log( LogService.LOG_WARNING, sb.toString(), t );
		}
	}


	/**
	 *  OSGi Life-cycle method invoked when the Bundle is being Deactivated (stopped)
	 *
	 *  @param componentContext ComponentContext                OSGi life-cycle component context
	 *  @exception java.lang.Exception
	 */
	protected void deactivate( ComponentContext componentContext )
	throws Exception
	{
		logService.log( LogService.LOG_INFO, "Deactivating Native library service." );
        // From here on, callers of getNativeLibrary get null.
        nativeLibrary = null;
	}


	/**
	 * Builds the base name FusionReactor plus an OS and architecture suffix; the prefix and
	 * extension are only added to the file name. For Linux with os.arch amd64 on a 64-bit VM, the
	 * ppc, sparc and ia64 branches are skipped, giving FusionReactor-linux-x86_64 and
	 * libFusionReactor-linux-x86_64.so. For 32-bit Windows on x86, the result stays FusionReactor
	 * and FusionReactor.dll.
	 */
	private static NativeLib generateNativeLibName()
	{
		String fileName = "FusionReactor";

		final String OS_NAME = System.getProperty( "os.name", "?" );
		// Trimmed and lower-cased so the startsWith checks below ignore case; os.name is not, so
		// its checks are case-sensitive.
		final String OS_ARCH = System.getProperty( "os.arch", "?" ).trim().toLowerCase();

		String prefix = "";
		String extension = "";

		// When os.name matches none of the families below, the method returns null.
		if (OS_NAME.indexOf( "Windows" ) >= 0)
		{
			extension = ".dll";

			if (OS_ARCH.startsWith( "ia64" ))
			{
				fileName += "-windows-ia64";
			}
			else if (is64BitVM())
			{
				fileName += "-windows-x86_64";
			}
		}
		else if (OS_NAME.indexOf( "Mac" ) >= 0)
		{
			prefix = "lib";
			extension = ".jnilib";

			if (OS_ARCH.startsWith( "ppc" ))
			{
				fileName += "-macos-ppc";

				if (is64BitVM())
				{
					fileName += "64";
				}
			}
			else if (is64BitVM())
			{
				fileName += "-macos-x86_64";
			}
		}
		else if (OS_NAME.indexOf( "Linux" ) >= 0)
		{
			prefix = "lib";
			extension = ".so";

			if (OS_ARCH.startsWith( "ppc" ))
			{
				fileName += "-linux-ppc";

				if (is64BitVM())
				{
					fileName += "64";
				}
			}
			else if (OS_ARCH.startsWith( "sparc" ))
			{
				fileName += "-linux-sparc";

				if (is64BitVM())
				{
					fileName += "64";
				}
			}
			else if (OS_ARCH.startsWith( "ia64" ))
			{
				fileName += "-linux-ia64";
			}
			else if (is64BitVM())
			{
				fileName += "-linux-x86_64";
			}
		}
		else if (OS_NAME.indexOf( "SunOS" ) >= 0 || OS_NAME.startsWith( "Solaris" ))
		{
			prefix = "lib";
			extension = ".so";

			// Solaris on an x86 family picks -x86_64 or -i386 from the VM data model; any other
			// architecture takes the SPARC names.
			if (OS_ARCH.startsWith( "x86" ) || OS_ARCH.startsWith( "i386" ) || OS_ARCH.startsWith( "i686" ) || OS_ARCH.startsWith( "amd64" ))
			{
				fileName += "-solaris";

				if (is64BitVM())
				{
					fileName += "-x86_64";
				}
				else
				{
					fileName += "-i386";
				}
			}
			else if (is64BitVM())
			{
				fileName += "-solaris-sparc64";
			}
			else
			{
				fileName += ".sparc";
			}
		}
		else if (OS_NAME.indexOf( "AIX" ) >= 0)
		{
			fileName += ".aix";

			prefix = "lib";
			extension = ".so";
		}
		else if (OS_NAME.indexOf( "HP-UX" ) >= 0)
		{
			fileName += ".ia64";

			prefix = "lib";
			extension = ".so";
		}
		else
		{
			// Unsupported platform
			return null;
		}

		return new NativeLib( fileName, (prefix + fileName + extension) );
	}


	/**
	 * Trusts sun.arch.data.model whenever it is set, so any value other than 64 means 32-bit. Only
	 * when the property is absent does it search java.vm.name for 64.
	 */
	public static boolean is64BitVM()
	{
		String bitString = System.getProperty( "sun.arch.data.model", "?" );

		if (bitString.equals( "64" ))
		{
			return true;
		}

		if (bitString.equals( "?" ))
		{
			// No data model property, so fall back to the VM name
			return System.getProperty( "java.vm.name" ).toLowerCase().indexOf( "64" ) >= 0;
		}

		return false;
	}


	public INativeLibrary getNativeLibrary()
	{
		return nativeLibrary;
	}

	
    // Service Implementation
    
    /**
     *  OSGi Service method invoked when the LogService Service is bound to this Component
     *
     *  @param		logService			        	LogService       Bound LogService
     */
    protected void bindLogService( LogService logService )
    {
    	this.logService = logService;
    }


    /**
     *  OSGi Service method invoked when the LogService Service is unbound from this Component
     *
     *  @param		logService			        	LogService       Unbound LogService
     */
    protected void unbindLogService( LogService logService )
    {
    	// Clears the field only when the unbound service is the one held, so a replacement bound
    	// earlier is kept.
    	if (this.logService == logService)
    	{
    		this.logService = null;
    	}
    }
}
