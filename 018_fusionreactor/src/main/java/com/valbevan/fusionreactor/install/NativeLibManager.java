package com.valbevan.fusionreactor.install;

import java.io.File;

public class NativeLibManager {

  /**
   * Each flag is computed once at class load from the lower-cased "os.name"; a missing property
   * becomes "" and leaves every flag false.
   */
  private static boolean isAIX = System.getProperty("os.name", "").toLowerCase().startsWith("aix"); //$NON-NLS-1$ //$NON-NLS-2$
  private static boolean isHPUX = System.getProperty("os.name", "").toLowerCase().startsWith("hp-ux"); //$NON-NLS-1$ //$NON-NLS-2$
  private static boolean isLinux = System.getProperty("os.name", "").toLowerCase().startsWith("linux"); //$NON-NLS-1$ //$NON-NLS-2$
  private static boolean isMacOS = System.getProperty("os.name", "").toLowerCase().startsWith("mac os"); //$NON-NLS-1$ //$NON-NLS-2$
  private static boolean isSunOS = System.getProperty("os.name", "").toLowerCase().startsWith("sunos"); //$NON-NLS-1$ //$NON-NLS-2$
  private static boolean isWindows = System.getProperty("os.name", "").toLowerCase().startsWith("win"); //$NON-NLS-1$ //$NON-NLS-2$

  private static final String[] nlAIX = new String[]{"libFusionReactor.aix.so"}; //$NON-NLS-1$
  private static final String[] nlHPUX = new String[]{"libFusionReactor.ia64.so"}; //$NON-NLS-1$
  /**
   * These are file names looked up inside the native library folder; removal tries every name for
   * the current OS, not just the one for this architecture.
   */
  private static final String[] nlLinux = new String[]{"libFusionReactor.so", "libFusionReactor-linux-x86_64.so", "libFusionReactor-linux-ppc.so", "libFusionReactor-linux-ppc64.so"}; //$NON-NLS-1$
  private static final String[] nlMacOS = new String[]{"libFusionReactor.jnilib", "libFusionReactor-macos-x86_64.jnilib", "libFusionReactor-macos-ppc.jnilib", "libFusionReactor-macos-ppc64.jnilib"}; //$NON-NLS-1$
  private static final String[] nlSunOS = new String[]{"libFusionReactor.sparc.so", "libFusionReactor-solaris-sparc64.so", "libFusionReactor-solaris-i386.so", "libFusionReactor-solaris-x86_64.so"}; //$NON-NLS-1$
  private static final String[] nlWindows = new String[]{"FusionReactor.dll", "FusionReactor-windows-x86_64.dll"}; //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * Windows is tested first, so the first true flag wins; an unrecognised OS yields an empty
   * array, which makes removal a no-op.
   */
  public static String[] getNativeLibraryNames() {
    if (isWindows)
      return nlWindows;
    if (isLinux)
      return nlLinux;
    if (isSunOS)
      return nlSunOS;
    if (isMacOS)
      return nlMacOS;
    if (isAIX)
      return nlAIX;
    if (isHPUX)
      return nlHPUX;

    return new String[]{}; // unknown OS, nothing supported.
  }

  /**
   * Removed the native libraries from this instance. This method is also used to remove the copy
   * of the root native library from a geneirc system.
   *
   * @param frInstance FusionReactorInstance
   */
  public static void removeNativeLibs(FusionReactorInstance frInstance) {
    String srvInstance = frInstance.getInstanceName();
    ServerInfo srvInfo = frInstance.getServerInfo();
    InstanceInfo instInfo = srvInfo.getInstance(srvInstance);

    try {
      String lib = instInfo.getNativeLibFolder();
      // No configured folder means there is nothing to remove.
      if (lib == null)
        return;

      File nativeLibDir = new File(lib);

      if (!nativeLibFolderValidation(nativeLibDir))
        return;

      removeNativeLibs(nativeLibDir);
    } catch (Exception e) {
    }
  }

  /**
   * Removes the native libraries from the specified native library folder.
   *
   * @param nativeLibDir the folder containing the libraries.
   */
  public static void removeNativeLibs(File nativeLibDir) {
    if (!nativeLibFolderValidation(nativeLibDir))
      return;
    String[] nativeLibName = getNativeLibraryNames();

    for (int n = 0; n < nativeLibName.length; n++) {
      File dest = new File(nativeLibDir, nativeLibName[n]);
      // A file that cannot be deleted now is scheduled for deletion at JVM exit instead, so the
      // name may still exist after this returns.
      if (dest.exists()) {
        // attempt deletion now.
        if (!dest.delete()) {
          // can not be deleted right now (probably locked)
          dest.deleteOnExit();
        }
      }
    }
  }

  /**
   * Returns true if the specified nativeLibFolder is valid.
   *
   * @param nativeLibDir File
   * @return boolean
   */
  private static boolean nativeLibFolderValidation(File nativeLibDir) {
    if (nativeLibDir == null)
      return false;

    if (!nativeLibDir.exists()) {
      return false;
    }

    return true;
  }

}
