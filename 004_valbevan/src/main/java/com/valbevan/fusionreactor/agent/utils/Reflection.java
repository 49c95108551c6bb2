/*
 * Helpers that call methods and read or write fields by reflection on objects whose type is only
 * known at run time. Each lookup starts from target.getClass(): some helpers look only at that
 * class, and some walk up its superclasses until they reach Object. Most top-level helpers turn a
 * null target or any exception into a null result, so a caller cannot tell a failed lookup from a
 * member that really returned or held null. The nested FilterConfig and ServletContext groups call
 * fixed servlet-style methods by name and let reflective exceptions reach the caller.
 */
package com.valbevan.fusionreactor.agent.utils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.ServletException;

public class Reflection {

  /**
   * The cast to T is unchecked, so a wrong type shows up as a ClassCastException where the caller
   * uses the result, not here.
   */
  public static <T> T castCallMethod(String name, Object[] args, Object target, Class<?>[] parameterTypes) {
    return (T) callMethod(name, args, target, parameterTypes);
  }

  /**
   * getMethod finds public methods, inherited ones included. The result is null for a null target,
   * a missing method, a void method, or any exception, including one thrown by the invoked method
   * and wrapped in InvocationTargetException.
   */
  public static Object callMethod(String name, Object[] args, Object target, Class<?>[] parameterTypes) {
    Object o;
    try {
      if (target == null)
        return null;

      Method m = target.getClass().getMethod(name, parameterTypes);
      if(!m.isAccessible()){
        m.setAccessible(true);
      }

      o = m.invoke(target, args);
    } catch (Exception e) {
      return null;
    }
    return o;
  }

  /**
   * getDeclaredMethod sees methods of any access, but only those declared on the runtime class
   * itself. A method that exists only in a superclass gives null.
   */
  public static Object callDeclaredMethod(String name, Object[] args, Object target, Class<?>[] parameterTypes) {
    Object o;
    try {
      if (target == null)
        return null;

      Method m = target.getClass().getDeclaredMethod(name, parameterTypes);
      if(!m.isAccessible()){
        m.setAccessible(true);
      }

      o = m.invoke(target, args);
    } catch (Exception e) {
      return null;
    }
    return o;
  }

  public static Object callDeclaredMethodRecursive(String name, Object[] args, Object target, Class<?>[] parameterTypes) {
    Object o;
    try {
      if (target == null)
        return null;

      Class current = target.getClass();
      Method method = null;
      // Walks from the runtime class toward the root and stops before Object, so methods declared
      // only on Object are never found. If no class declares the method, method stays null and the
      // call below throws; the catch turns that into null.
      while (current != Object.class) {
        try {
          method = current.getDeclaredMethod(name, parameterTypes);
          break;
        } catch (NoSuchMethodException ignored) {
          current = current.getSuperclass();
        }
      }

      method.setAccessible(true);
      o = method.invoke(target, args);
    } catch (Exception e) {
      return null;
    }
    return o;
  }

  /**
   * Looks exactly one level up, in the direct superclass of the runtime class. Fields on the class
   * itself or on higher ancestors are not found.
   */
  public static Object getSuperDeclaredFieldValue(String field, Object target) {
    Object o;
    try {
      if (target == null)
        return null;

      Field f = target.getClass().getSuperclass().getDeclaredField(field);
      if(!f.isAccessible()){
        f.setAccessible(true);
      }
      o = f.get(target);
    } catch (Exception e) {
      return null;
    }
    return o;
  }

  /**
   * Reads only fields declared on the runtime class itself, at any access level. An inherited
   * field gives null.
   */
  public static Object getFieldValue(String field, Object target) {
    Object o;
    try {
      if (target == null)
        return null;

      Field f = target.getClass().getDeclaredField(field);
      if(!f.isAccessible()){
        f.setAccessible(true);
      }
      o = f.get(target);
    } catch (Exception e) {
      return null;
    }
    return o;
  }

  /**
   * Uses the same lookup as getFieldValue: only the runtime class's own declared fields, with null
   * on any failure.
   */
  public static Object getDeclaredFieldValue(String field, Object target) {
    Object o;
    try {
      if (target == null)
        return null;

      Field f = target.getClass().getDeclaredField(field);
      if(!f.isAccessible()){
        f.setAccessible(true);
      }
      o = f.get(target);
    } catch (Exception e) {
      return null;
    }
    return o;
  }

  /**
   * Uses getMethod, so only public methods are matched. As in callDeclaredMethodRecursive, a
   * method that is never found leaves method null, and the catch turns the resulting exception
   * into null.
   */
  public static <T> T castCallMethodRecursive(String name, Object[] args, Object target, Class<?>[] parameterTypes) {
    Object o;
    try {
      if (target == null)
        return null;

      Class current = target.getClass();
      Method method = null;
      while (current != Object.class) {
        try {
          method = current.getMethod(name, parameterTypes);
          break;
        } catch (NoSuchMethodException ignored) {
          current = current.getSuperclass();
        }
      }

      method.setAccessible(true);
      o = method.invoke(target, args);
    } catch (Exception e) {
      return null;
    }
    return (T) o;
  }

  public static <T> T castGetField(String field, Object target) {
    return (T) getFieldValue(field, target);
  }

  /**
   * getField matches only public fields. A non-public field is never found, and the catch returns
   * null.
   */
  public static <T> T castGetFieldRecursive(String field, Object target) {
    Object o;
    try {
      if (target == null)
        return null;

      Class current = target.getClass();
      Field f = null;
      while (current != Object.class) {
        try {
          f = current.getField(field);
          break;
        } catch (NoSuchFieldException e) {
          current = current.getSuperclass();
        }
      }

      f.setAccessible(true);
      o = f.get(target);
    } catch (Exception ignored) {
      return null;
    }
    return (T) o;
  }

  /**
   * Returns the nearest declaration of the field, at any access level. For example, if both the
   * subclass and its superclass declare "name", the subclass's value is returned. The superclass's
   * field is hidden.
   */
  public static <T> T castGetDeclaredFieldRecursive(String field, Object target) {
    Object o;
    try {
      if (target == null)
        return null;

      Class current = target.getClass();
      Field f = null;
      while (current != Object.class) {
        try {
          f = current.getDeclaredField(field);
          break;
        } catch (NoSuchFieldException e) {
          current = current.getSuperclass();
        }
      }

      // This is reached when no class below Object declares the field. The method returns null
      // here without touching f.
      if (f == null)
        return null;

      f.setAccessible(true);
      o = f.get(target);
    } catch (Exception ignored) {
      return null;
    }
    return (T) o;
  }

  public static <T> T castCallDeclaredMethod(String name, Object[] args, Object target, Class<?>[] parameterTypes) {
    return (T) callDeclaredMethod(name, args, target, parameterTypes);
  }

  /**
   * The path "a/b" reads field a from startFrom, then field b from that value. Once a step yields
   * null, every later step gets a null target and also returns null. A null path throws, because
   * nothing here catches it.
   */
  public static <T> T castGetDeclaredFieldRecursiveByPath(String path, Object startFrom) {
    if (path.contains("/")) {
      String[] split = path.split("/");

      Object target = startFrom;
      for (String s : split) {
        target = castGetDeclaredFieldRecursive(s, target);
      }

      return (T) target;
    } else {
      return castGetDeclaredFieldRecursive(path, startFrom);
    }
  }

  /**
   * Only fields declared on the runtime class are matched, and a missing field is silently
   * ignored. A null target, or a value of the wrong type (IllegalArgumentException from
   * Field.set), is not caught and reaches the caller.
   */
  public static void setDeclaredField(String fieldName, Object target, Object newValue) {
    try {
      Field declaredField = target.getClass().getDeclaredField(fieldName);
      if(!declaredField.isAccessible()){
        declaredField.setAccessible(true);
      }
      declaredField.set(target, newValue);
    } catch (IllegalAccessException ignored) {
    } catch (NoSuchFieldException ignored) {
    }
  }

  /**
   * Takes a plain Object, so these calls work without the servlet API types being visible to the
   * caller's class loader. Each lookup uses getMethod, so only public methods are found.
   */
  public static class FilterConfig {

    public static String getFilterName(Object filterConfig) throws IllegalArgumentException, SecurityException, IllegalAccessException,
        InvocationTargetException, NoSuchMethodException {
      // A null Class[] with getMethod means no parameters, and a null Object[] with invoke means
      // no arguments.
      final Method m = filterConfig.getClass().getMethod("getFilterName", (Class[]) null);
      m.setAccessible(true);
      return (String) m.invoke(filterConfig, (Object[]) null);
    }

    public static Object getServletContext(Object filterConfig) throws IllegalArgumentException, SecurityException, IllegalAccessException,
        InvocationTargetException, NoSuchMethodException {
      final Method m = filterConfig.getClass().getMethod("getServletContext", (Class[]) null);
      m.setAccessible(true);
      return m.invoke(filterConfig, (Object[]) null);
    }

    public static String getInitParameter(Object filterConfig, String name) throws IllegalArgumentException, SecurityException,
        IllegalAccessException, InvocationTargetException, NoSuchMethodException {
      final Method m = filterConfig.getClass().getMethod("getInitParameter", new Class[]{String.class});
      m.setAccessible(true);
      return (String) m.invoke(filterConfig, name);
    }
  }

  /**
   * Like FilterConfig, each helper looks up one public method by name on the runtime class and
   * invokes it. Lookup and invocation failures reach the caller unwrapped by this class.
   */
  public static class ServletContext {

    public static Object getServlet(Object servletContext, String name) throws ServletException, IllegalArgumentException, SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
      // The parameter type is String.class, so this finds only getServlet(String). A context
      // without that exact public signature throws NoSuchMethodException.
      final Method m = servletContext.getClass().getMethod("getServlet", new Class[]{String.class});
      m.setAccessible(true);
      return m.invoke(servletContext, name);
    }

    public static String getRealPath(Object servletContext, String path) throws IllegalArgumentException, SecurityException,
        IllegalAccessException, InvocationTargetException, NoSuchMethodException {
      final Method m = servletContext.getClass().getMethod("getRealPath", new Class[]{String.class});
      m.setAccessible(true);
      return (String) m.invoke(servletContext, path);
    }

    public static String getServerInfo(Object servletContext) throws IllegalArgumentException, SecurityException, IllegalAccessException,
        InvocationTargetException, NoSuchMethodException {
      final Method m = servletContext.getClass().getMethod("getServerInfo", (Class[]) null);
      m.setAccessible(true);
      return (String) m.invoke(servletContext, (Object[]) null);
    }

    public static String getInitParameter(Object servletContext, String name) throws IllegalArgumentException, SecurityException,
        IllegalAccessException, InvocationTargetException, NoSuchMethodException {
      final Method m = servletContext.getClass().getMethod("getInitParameter", new Class[]{String.class});
      m.setAccessible(true);
      return (String) m.invoke(servletContext, name);
    }

    public static Object getAttribute(Object servletContext, String name) throws IllegalArgumentException, SecurityException,
        IllegalAccessException, InvocationTargetException, NoSuchMethodException {
      final Method m = servletContext.getClass().getMethod("getAttribute", new Class[]{String.class});
      m.setAccessible(true);
      return m.invoke(servletContext, name);
    }

    public static String getServletContextName(Object servletContext) throws IllegalArgumentException, SecurityException,
        IllegalAccessException, InvocationTargetException, NoSuchMethodException {
      final Method m = servletContext.getClass().getMethod("getServletContextName", (Class[]) null);
      m.setAccessible(true);
      return (String) m.invoke(servletContext, (Object[]) null);
    }
  }
}
