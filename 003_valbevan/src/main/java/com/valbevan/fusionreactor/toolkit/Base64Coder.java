package com.valbevan.fusionreactor.toolkit;

import java.nio.charset.Charset;

/**
 * Base64 encoding of text, as used for HTTP Basic authorization headers.
 */
public class Base64Coder
{
   private static final Charset UTF8 = Charset.forName("UTF-8");

   /**
    * Encodes the UTF-8 bytes of a string in Base64 (standard alphabet, with padding); for example
    * "u:k" gives "dTpr".
    *
    * @param s the text to encode
    * @return the Base64 text
    */
   public static String encodeString(String s)
   {
      return java.util.Base64.getEncoder().encodeToString(s.getBytes(UTF8));
   }
}
