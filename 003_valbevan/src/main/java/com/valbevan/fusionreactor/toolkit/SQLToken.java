/*
 * Immutable pair of a token type and its non-empty SQL text, read by the SQL masking code.
 */
package com.valbevan.fusionreactor.toolkit;

public class SQLToken
{
   private final SQLTokenType type;
   private final String value;

   public SQLToken(SQLTokenType type, String value)
   {
      // Rejects null or empty text so getSqlString always has at least one character; the type is
      // not checked.
      if (value == null)
         throw new IllegalArgumentException("value is null");
      if (value.isEmpty())
         throw new IllegalArgumentException("value cannot be empty");
      this.type = type;
      this.value = value;
   }

   public String toString()
   {
      return type + ":[" + value + "]";
   }

   public SQLTokenType getType()
   {
      return type;
   }

   public String getSqlString()
   {
      return value;
   }
}
