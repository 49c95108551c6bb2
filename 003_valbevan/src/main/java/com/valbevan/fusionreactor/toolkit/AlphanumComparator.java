package com.valbevan.fusionreactor.toolkit;

import java.util.Comparator;

/**
 * Orders strings in natural (alphanumeric) order: runs of digits are compared by their
 * numeric value and the rest character by character, so "item2" sorts before "item10".
 * Strings that differ only in leading zeros are ordered by plain string comparison, so the
 * ordering stays consistent with equals and sorted sets keep every distinct string.
 */
public class AlphanumComparator implements Comparator<String>
{
   /**
    * Compares two strings in natural order.
    *
    * @param s1 the first string
    * @param s2 the second string
    * @return a negative value, zero or a positive value as {@code s1} sorts before, with or after {@code s2}
    */
   @Override
   public int compare(String s1, String s2)
   {
      int i1 = 0;
      int i2 = 0;
      int len1 = s1.length();
      int len2 = s2.length();

      while (i1 < len1 && i2 < len2)
      {
         char c1 = s1.charAt(i1);
         char c2 = s2.charAt(i2);

         if (isDigit(c1) && isDigit(c2))
         {
            // Skip leading zeros, then compare the digit runs by length and then digit by digit.
            int start1 = i1;
            int start2 = i2;
            while (start1 < len1 && s1.charAt(start1) == '0')
            {
               start1++;
            }
            while (start2 < len2 && s2.charAt(start2) == '0')
            {
               start2++;
            }
            int end1 = start1;
            int end2 = start2;
            while (end1 < len1 && isDigit(s1.charAt(end1)))
            {
               end1++;
            }
            while (end2 < len2 && isDigit(s2.charAt(end2)))
            {
               end2++;
            }

            int digits1 = end1 - start1;
            int digits2 = end2 - start2;
            if (digits1 != digits2)
            {
               return digits1 - digits2;
            }
            for (int k = 0; k < digits1; k++)
            {
               int diff = s1.charAt(start1 + k) - s2.charAt(start2 + k);
               if (diff != 0)
               {
                  return diff;
               }
            }

            i1 = end1;
            i2 = end2;
         }
         else
         {
            if (c1 != c2)
            {
               return c1 - c2;
            }
            i1++;
            i2++;
         }
      }

      if (i1 < len1 || i2 < len2)
      {
         // One string is a prefix of the other: the shorter remainder sorts first.
         return (len1 - i1) - (len2 - i2);
      }

      // Equal in natural order (e.g. "a01" and "a1"): fall back to plain comparison.
      return s1.compareTo(s2);
   }

   private static boolean isDigit(char c)
   {
      return c >= '0' && c <= '9';
   }
}
