package com.valbevan.fusionreactor.toolkit;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Methods to perform workarounds on various JVMs for IP specific problems.
 * All methods here delegate to sun.net.util.IPAddressUtil through reflection
 * and return null if that class or method is not available.
 */
public class IPUtils
{
   public static boolean isIPv4LiteralAddress(String inetAddress)
   {
      // A null result from the helper, when the class or method is missing, counts as false.
      return Boolean.TRUE.equals(executeIPUtilMethod("isIPv4LiteralAddress", inetAddress));
   }

   public static boolean isIPv6LiteralAddress(String inetAddress)
   {
      return Boolean.TRUE.equals(executeIPUtilMethod("isIPv6LiteralAddress", inetAddress));
   }

   /**
    * True when the text is an IPv4 or an IPv6 address literal.
    */
   public static boolean isIPLiteralAddress(String inetAddress)
   {
      return isIPv4LiteralAddress(inetAddress) || isIPv6LiteralAddress(inetAddress);
   }

   public static byte[] textToNumericFormatV4(String inetAddress)
   {
      // Returns null when the lookup fails, and also when the text is not a valid literal.
      return (byte[])executeIPUtilMethod("textToNumericFormatV4", inetAddress);
   }

   public static byte[] textToNumericFormatV6(String inetAddress)
   {
      return (byte[])executeIPUtilMethod("textToNumericFormatV6", inetAddress);
   }

   @SuppressWarnings({"unchecked"})
   private static Class getIPAddressUtilClass()
   {
      String classname = "sun." + "net.util.IPAddressUtil";
      try
      {
         // Built by concatenation, the same as the unused local above it.
         return Class.forName("sun." + "net.util.IPAddressUtil");
      }
      catch (ClassNotFoundException ex)
      {
         return null;
      }
   }

   @SuppressWarnings({"unchecked"})
   private static Object executeIPUtilMethod(String methodName, String inetAddress)
   {
      Class clazz = getIPAddressUtilClass();
      if (clazz != null)
      {
         try
         {
            Method m = clazz.getMethod(methodName, new Class[]{String.class});
            // A static method is invoked, so the target is null.
            return m.invoke(null, new Object[]{inetAddress});
         }
         catch (NoSuchMethodException e)
         {
            e.printStackTrace();
         }
         catch (IllegalAccessException e)
         {
            e.printStackTrace();
         }
         catch (IllegalArgumentException e)
         {
            e.printStackTrace();
         }
         catch (InvocationTargetException e)
         {
            e.printStackTrace();
         }
         catch (SecurityException e)
         {
            e.printStackTrace();
         }
      }
      // Every failure is printed and ends up here as null.
      return null;
   }
}
