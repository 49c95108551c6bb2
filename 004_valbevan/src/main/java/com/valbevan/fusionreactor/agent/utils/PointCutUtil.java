package com.valbevan.fusionreactor.agent.utils;

import com.valbevan.fusionreactor.agent.transformer.ClassInfo;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.logging.Level;

public class PointCutUtil {
  /**
   * This is an unchecked cast. A wrong T is only detected where the caller uses the value.
   */
  public static <T> T getArgs(Object[] args, int index) {
    return (T) args[index];
  }

  public static <T> T getMethodArguments(Object[] args) {
    // Index 4 holds the intercepted method's own argument array.
    return getArgs(args, 4);
  }

  public static <T> T getTarget(Object[] args) {
    return getArgs(args, 1);
  }

  public static <T> T getMethodArgument(Object[] args, int index) {
    Object[] methodArgs = getArgs(args, 4);
    return (T) methodArgs[index];
  }

  public static <T> T getReturnedValue(Object[] args) {
    return getArgs(args, 9);
  }

  public static String getMethodName(Object[] args) {
    return getArgs(args, 2);
  }

  /**
   * Only direct interfaces are checked before falling back to ClassInfo. With no loader, only
   * direct interfaces are seen.
   */
  public static boolean implementsInterface(ClassReader classReader, String interfaceName, ClassLoader classLoader) {
    String[] interfaces = classReader.getInterfaces();
    if (Arrays.asList(interfaces).contains(interfaceName)) {
      return true;
    }

    if (classLoader == null) {
      return false;
    }

    try {
      ClassInfo classInfo2 = ClassInfo.loadClassInfo(interfaceName, classLoader);
      if (classInfo2 == null) {
        return false;
      }

      ClassInfo classInfo1 = new ClassInfo(classReader.getClassName(), classLoader, classReader);
      return classInfo1.implementsInterface(classInfo2);
    } catch (Exception ignored) {
      if (FusionLoggerServiceHook.FR_DEBUG) FusionLoggerServiceHook.getLogger().log("pointcuts", Level.FINEST, String.format("Error testing implements interface %s on class %s", interfaceName, classReader.getClassName()), ignored);
      return false;
    }
  }

  public static String getMethodDescription(Object[] args) {
    return getArgs(args, 3);
  }

  public static Class<?> getTargetClass(Object[] args) {
    return getArgs(args, 6);
  }

  /**
   * Walks up the superclass chain by name. Each step's superclass is read through the given
   * loader, falling back to ClassReader(String) when the loader is null or cannot find it.
   */
  public static boolean extendsType(ClassReader classReader, String type, ClassLoader loader) {
    ClassReader classToRead = classReader;
    while (true) {
      String superName = classToRead.getSuperName();
      if (superName == null) {
        // reached the end of the chain with no match and no exceptions
        return false;
      }
      if (superName.equals(type)) {
        return true;
      }
      // no match but we need to keep going
      if (superName.startsWith("java/")) {
        // no need to go up the java tree - we would have already resolved a match
        return false;
      }

      try {
        InputStream in = loader == null ? null : loader.getResourceAsStream(superName + ".class");
        if (in == null) {
          classToRead = new ClassReader(superName);
        } else {
          try {
            classToRead = new ClassReader(in);
          } finally {
            in.close();
          }
        }
      } catch (IOException e) {
        // there has been a problem - lets assume a negative
        return false;
      }
    }
  }

  public static Object[] getPointCutProperties(Object[] args) {
    return getArgs(args, 5);
  }

  /**
   * Logs the message and throwable at info level
   *
   * @param message the message to log
   * @param t the throwable to log
   */
  public static void debugLogException(String message, Throwable t) {
    if (FusionLoggerServiceHook.FR_DEBUG)
      FusionLoggerServiceHook.getLogger().log("pointcuts", Level.INFO, message, t);
  }

  /**
   * Logs the message and throwable at info level
   *
   * @param t the throwable to log
   */
  public static void debugLogException(Throwable t) {
    if (t == null)
      return;

    debugLogException(t.getMessage(), t);
  }
}
