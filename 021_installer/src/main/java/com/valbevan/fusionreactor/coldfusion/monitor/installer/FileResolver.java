/*
 * Finds the folders of one ColdFusion install and maps fixed keys to their paths for resolve. The
 * constructor searches the server home for lib and webroot and derives web.xml from webroot. It
 * then reads the CFIDE path from neo-runtime.xml in lib, or falls back to a folder walk. The
 * extensions path and installs file are static and shared by all instances.
 */
package com.valbevan.fusionreactor.coldfusion.monitor.installer;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

public class FileResolver
{

  public static final String LIB = "lib";

  public static final String OLDJAR = "jar";

  public static final String PLUGIN = "fr-coldfusion-plugin-servlet-";

  public static final String OLDPLUGIN = "fr-coldfusion-plugin-";

  public static final String WEBROOT = "webroot";

  public static final String INSTALLDIR = "installDir";

  public static final String CFIDE = "CFIDE";

  public static final String WEBXML = "web.xml";

  /**
   * Keys are the constants above and values are forward-slash paths. The map stays empty unless
   * the home exists and both lib and webroot are found.
   */
  private Map fileMap = new HashMap();

  private boolean isValid = false;

  private boolean isCFIDEValid = false;

  private static String extensionsPath = null;

  private static String installsFile = null;

  public FileResolver(CFServerInfo info)
  {
    if (!new File(info.getHome()).exists())
      return;
    String lib;
    String webroot;
    String installDir = info.getHome();
    if ((lib = searchResult(new LibFolderSearch(installDir))) == null)
      return;
    if ((webroot = searchResult(new WebRootSearch(installDir))) == null)
      return;
    fileMap.put("installDir", installDir);
    fileMap.put("lib", lib);
    fileMap.put("webroot", webroot);
    fileMap.put("web.xml", webroot + "/WEB-INF/web.xml");
    try
    {
      File neoRuntime = new File(lib + "/neo-runtime.xml");
      byte text[] = new byte[(int) neoRuntime.length()];
      try (FileInputStream file = new FileInputStream(neoRuntime))
      {
        file.read(text);
      }
      String s = new String(text);
      int ideIndex = s.indexOf("<var name='/CFIDE'>");
      if (ideIndex != -1)
      {
        int start, end;
        // For <var name='/CFIDE'><string>/opt/cf/CFIDE</string>, start lands just past the > after
        // string and end at the next <, giving /opt/cf/CFIDE.
        start = s.indexOf(">", s.indexOf("string", ideIndex)) + 1;
        end = s.indexOf("<", start);
        String ide = s.substring(start, end);
        if (new File(ide).exists())
          setCFIDE(ide);
      }
    }
    catch (Exception e)
    {
    }
    // Any read or parse failure above is ignored, and the folder walk then supplies CFIDE if it is
    // still unset.
    String ide;
    if (!isCFIDEValid && (ide = searchResult(new CFIDESearch(installDir))) != null)
      setCFIDE(ide);
    // The resolver is valid once lib and webroot are known, whether or not a CFIDE folder was
    // found.
    isValid = true;
  }

  /**
   * Returns the match as a canonical path with forward slashes, or null when nothing matched or
   * canonicalisation failed.
   */
  private String searchResult(SingleFileSearch search)
  {
    File result = search.searchAndReturn();
    if (result != null)
    {
      try
      {
        return result.getCanonicalPath().replace('\\', '/');
      }
      catch (Exception e)
      {
      }
    }
    return null;
  }

  public void setCFIDE(String idePath)
  {
    String cfide;
    cfide = idePath.replace('\\', '/');
    fileMap.put("CFIDE", cfide);
    isCFIDEValid = true;
  }

  public String resolve(String fileName)
  {
    // Plugin jar names resolve into the lib folder; for example,
    // fr-coldfusion-plugin-servlet-1.2.jar becomes <lib>/fr-coldfusion-plugin-servlet-1.2.jar.
    // This needs the lib entry, which is set only on a valid constructor run.
    if (fileName.matches("fr-coldfusion-plugin.*jar") || fileName.matches("fr-coldfusion-plugin-servlet.*jar"))
      return fileMap.get(LIB).toString() + "/" + fileName;
    Object val = fileMap.get(fileName);
    return val != null ? val.toString() : null;
  }

  // extensions path
  public static String getExtensionsPath()
  {
    return extensionsPath;
  }

  public static void setExtensionsPath(String path)
  {
    // Also derives the installs file as <path>/installs; both stay null until this is called.
    extensionsPath = path;
    installsFile = extensionsPath + "/installs";
  }

  public static String getInstallsPath()
  {
    return installsFile;
  }

  public boolean isValid()
  {
    return isValid;
  }

  public boolean isCFIDEValid()
  {
    return isCFIDEValid;
  }

}
