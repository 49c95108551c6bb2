/*
 * Compares the running JVM's class-file version, read from java.class.version, against class-file
 * major numbers, 49 for Java 5 through 52 for Java 8.
 */
package com.valbevan.fusionreactor.toolkit;

public final class JavaUtils
{
   public static final int JAVA5 = 49;
   public static final int JAVA6 = 50;
   public static final int JAVA7 = 51;
   public static final int JAVA8 = 52;

   public static boolean isJava(int version)
   {
      try
      {
         // The value is parsed as a float and truncated, so "52.0" gives 52; text that fails to
         // parse as a number makes all three comparisons return true.
         return ((int)Float.parseFloat(System.getProperty("java.class.version") ) == version);
      }
      catch(NumberFormatException nfe)
      {
         return true;
      }
   }

   public static boolean isLtJava(int version)
   {
      try
      {
         return ((int)Float.parseFloat(System.getProperty("java.class.version") ) < version);
      }
      catch(NumberFormatException nfe)
      {
         return true;
      }
   }

   public static boolean isGtJava(int version)
   {
      try
      {
         return ((int)Float.parseFloat(System.getProperty("java.class.version") ) > version);
      }
      catch(NumberFormatException nfe)
      {
         return true;
      }
   }

   public static boolean isPreJava7()
   {
      return isLtJava(JAVA7);
   }

   public static boolean isAtLeastJava7()
   {
      return !isPreJava7();
   }

   public static boolean isAtLeastJava8()
   {
      // Greater than 51 means class version 52 or later, that is Java 8 and up.
      return isGtJava(JAVA7);
   }

   public static boolean isAtLeastJava6()
   {
      // Greater than 49 means Java 6 or later.
      return isGtJava(JAVA5);
   }
}
