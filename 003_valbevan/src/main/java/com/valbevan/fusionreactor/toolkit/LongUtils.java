package com.valbevan.fusionreactor.toolkit;

public class LongUtils
{
   /**
    * Compares two {@code long} values numerically.
    * The value returned is identical to what would be returned by:
    * <pre>
    *    Long.valueOf(x).compareTo(Long.valueOf(y))
    * </pre>
    *
    * @param  x the first {@code long} to compare
    * @param  y the second {@code long} to compare
    * @return the value {@code 0} if {@code x == y};
    *         a value less than {@code 0} if {@code x < y}; and
    *         a value greater than {@code 0} if {@code x > y}
    */
   public static int compare(long x, long y)
   {
      // Avoids subtraction, which could overflow for values far apart.
      return (x < y) ? -1 : ((x == y) ? 0 : 1);
   }

   /**
    * Returns a hash code for a {@code long} value; compatible with
    * {@code Long.hashCode()}.
    *
    * @param value the value to hash
    * @return a hash code value for a {@code long} value.
    */
   public static int hashCode(long value)
   {
      // Folds the high 32 bits into the low 32; for example 1L<<32 hashes to 1.
      return (int)(value ^ (value >>> 32));
   }
}
