package com.valbevan.fusionreactor.toolkit;

import java.io.IOException;
import java.io.InputStream;

public class OSUtils
{
   /**
    * Read once when the class loads; a missing os.name counts as no match.
    */
   private static final boolean isLinux = System.getProperty("os.name", "").toLowerCase().contains("linux");
   private static final boolean isSunOS = System.getProperty("os.name", "").toLowerCase().contains("sunos");

   private static final boolean isWindows = System.getProperty("os.name", "").toLowerCase().startsWith("win");
   private static final boolean isMacOS = System.getProperty("os.name", "").toLowerCase().startsWith("mac");

   /**
    * Determines if the JVM is running on a Windows platform
    */
   public static boolean isWindows()
   {
      return isWindows;
   }

   /**
    * Determines if the JVM is running on a OSX platform
    */
   public static boolean isMac()
   {
      return isMacOS;
   }

   /**
    * Determines if the JVM is running on a Solaris platform
    */
   public static boolean isSun()
   {
      return isSunOS;
   }

   /**
    * Determines if the JVM is running on a Linux platform
    */
   public static boolean isLinux()
   {
      return isLinux;
   }

   /**
    * Run the command and return the result as a string.
    *
    * @param args the command and its arguments
    * @return the standard output of the command
    * @throws IOException if the process exists with a error code.
    */
   public static String runCommand(String args[]) throws IOException
   {
      Runtime rt = Runtime.getRuntime();
      Process process = rt.exec(args);
      // Need handlers to ensure that the process doesn't block on buffer full
      RedirectHandler err = new RedirectHandler(process.getErrorStream());
      RedirectHandler in = new RedirectHandler(process.getInputStream());
      err.start();
      in.start();
      // Closes the child's stdin so a command waiting for input sees end of stream.
      process.getOutputStream().close();
      boolean success = false;
      int rtn = -1;
      try
      {
         rtn = process.waitFor();
         success = rtn == 0;
         // block until its finished
         err.join();
         in.join();
      }
      catch (InterruptedException ie)
      {
         // Restores the interrupt flag, stops the child and reports the interruption as an IOException.
         Thread.currentThread().interrupt();
         process.destroy();
         throw new IOException("Interrupted while waiting for command", ie);
      }
      // toString throws if a reader thread is still alive.
      final String errStr = err.toString();
      final String inStr = in.toString();
      if (!success)
      {
         // Stderr is preferred for the message, with stdout used when stderr is blank.
         if (errStr.trim().length() > 0)
         {
            throw new IOException("Error:" + rtn + ":" + errStr.trim());
         }
         throw new IOException("Error:" + rtn + ":" + inStr.trim());
      }
      return inStr;
   }

   private static class RedirectHandler extends Thread
   {
      private final InputStream in;
      private final StringBuilder str = new StringBuilder();

      public RedirectHandler(InputStream in)
      {
         this.in = in;
         setName("RedirectHandler");
         setPriority(MIN_PRIORITY);
      }

      public void run()
      {
         byte buffer[] = new byte[4096];
         int i;
         try
         {
            while ((i = in.read(buffer)) != -1)
            {
               // Decodes with the platform default charset; a multibyte character split across two
               // reads can be garbled.
               str.append(new String(buffer, 0, i));
            }
         }
         catch (IOException ioe)
         {
         }
      }

      public String toString()
      {
         if (isAlive())
         {
            throw new RuntimeException("Process is still active");
         }
         return str.toString();
      }
   }
}
