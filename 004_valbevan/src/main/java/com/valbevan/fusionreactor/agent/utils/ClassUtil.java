package com.valbevan.fusionreactor.agent.utils;

/**
 * A collection of utilities for dealing with classes.
 */
public class ClassUtil {

  /**
   * The default Bean class to attempt to load when registering a bean with this agent.
   */
  public static final String DEFAULT_BEAN_CLASS = "java.management.fusionreactor.Management";

  /**
   * Takes a <code>String</code> containing a dotted Java class name and returns a
   * <code>String</code> that represents the internal name as expected by byte code.
   *
   * @param className The dotted Java classname to convert to internal form.
   * @return <code>className</code> converted to internal form.
   */
  public static String getInternalName(String className) {
    // Null passes through unchanged. For example, "a.b.C" becomes "a/b/C".
    if (className == null)
      return null;

    return className.replace('.', '/');
  }

  /**
   * Takes a <code>String</code> containing an internal class name and returns a <code>String</code>
   * that is represents the dotted Java name version.
   *
   * @param className The internal class name to convert into dotted Java class name.
   * @return <code>className</code> converted into dotted Java class name.
   */
  public static String getExternalName(String className) {
    if (className == null)
      return null;

    // The reverse of getInternalName. For example, "a/b/C" becomes "a.b.C".
    return className.replace('/', '.');
  }

  /**
   * Returns the string name of the Java class that the fusionreactor Agent will attempt to load for
   * bean registration purposes.
   *
   * @return The <code>String</code> name of the Java class to load for bean registration.
   */
  public static String getFusionReactorAgentBeanClass() {
    // The system property overrides the default, so a value set through the setter is picked up by
    // later calls.
    return System.getProperty("fragentbeanclass", DEFAULT_BEAN_CLASS);
  }

  /**
   * Sets the system property containing the name of the class that the fusionreactor agent should
   * attempt to load or bean registration.
   *
   * @param fusionreactorAgentBeanClass The name of the class that the fusionreactor agent should attempt
   *                                to load for bean registration.
   */
  public static void setFusionReactorAgentBeanClass(String fusionreactorAgentBeanClass) {
    System.setProperty("fragentbeanclass", fusionreactorAgentBeanClass);
  }

  /**
   * Returns <code>true</code> if the JRE environment that the fusionreactor agent is running in is
   * before Java 1.6.
   *
   * @return <code>true</code> if the JRE environment that the fusionreactor agent is running in is
   * before Java 1.6.
   */
  public static boolean isPreJava6() {
    try {
      // Parses values such as "1.5" as a float. "9" parses to 9.0 and counts as not pre-6.
      return Float.parseFloat(System.getProperty("java.specification.version")) < 1.6;
    } catch (Throwable t) {
      // if we aren't even sure that it is Java 1.6 or > then assume we are
      // running Java 1.5
      return true;
    }
  }

}
