/*
 * Chooses the registry used to find servers from the os.name system property. It returns a
 * WindowsServerRegistry when the lower-cased name starts with win, and a NullServerRegistry
 * otherwise.
 */
package com.valbevan.fusionreactor.registry;

import com.valbevan.fusionreactor.interfaces.IServerRegistry;

public abstract class ServerRegistryFactory {

  private static boolean isAIX = System.getProperty("os.name", "").toLowerCase().startsWith("aix"); //$NON-NLS-1$ //$NON-NLS-2$
  private static boolean isHPUX = System.getProperty("os.name", "").toLowerCase().startsWith("hp-ux"); //$NON-NLS-1$ //$NON-NLS-2$
  private static boolean isLinux = System.getProperty("os.name", "").toLowerCase().startsWith("linux"); //$NON-NLS-1$ //$NON-NLS-2$
  private static boolean isMacOS = System.getProperty("os.name", "").toLowerCase().startsWith("mac os"); //$NON-NLS-1$ //$NON-NLS-2$
  private static boolean isSunOS = System.getProperty("os.name", "").toLowerCase().startsWith("sunos"); //$NON-NLS-1$ //$NON-NLS-2$
  /**
   * Evaluated once at class load. A missing os.name reads as an empty string, so the flag is
   * false.
   */
  private static boolean isWindows = System.getProperty("os.name", "").toLowerCase().startsWith("win"); //$NON-NLS-1$ //$NON-NLS-2$


  /**
   * Returns a new instance on each call, so each Windows registry repeats its reflective setup in
   * its constructor.
   */
  public static IServerRegistry getRegistry() {
    if (isWindows)
      return new WindowsServerRegistry();

    return new NullServerRegistry();
  }
}
