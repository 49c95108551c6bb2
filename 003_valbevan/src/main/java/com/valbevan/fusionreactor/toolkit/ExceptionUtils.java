/*
 * Rethrows any Throwable, checked ones included, without wrapping when sun.misc.Unsafe can be
 * reached, and otherwise wraps it in a RuntimeException.
 */
package com.valbevan.fusionreactor.toolkit;

import java.lang.reflect.Field;

public class ExceptionUtils
{
   private static boolean unsafeClassExists()
   {
      try
      {
         Class.forName("sun.misc.Unsafe");
         return true;
      }
      catch (Exception e)
      {
         return false;
      }
   }

   private static Object getTheUnsafe()
   {
      try
      {
         Field field = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
         field.setAccessible(true);
         return field.get(null);
      }
      catch (Exception e)
      {
         // A null result here makes throwException fall back to wrapping.
         return null;
      }
   }

   @SuppressWarnings("restriction")
   public static final void throwException(Throwable t)
   {
      if (unsafeClassExists())
      {
         sun.misc.Unsafe theUnsafe = (sun.misc.Unsafe) getTheUnsafe();
         if (theUnsafe != null)
         {
            // Raises t unchanged, bypassing checked-exception declarations, so control does not
            // reach the wrapping line below.
            theUnsafe.throwException(t);
         }
      }
      throw new RuntimeException(t);
   }
}
