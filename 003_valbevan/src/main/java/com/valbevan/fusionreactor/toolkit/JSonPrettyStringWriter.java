/*
 * Collects text in a StringWriter while reindenting JSON as it arrives. Every character passes
 * through write(int), which tracks whether it is inside a string literal and adds line breaks and
 * four-space indentation around brackets, braces and commas.
 */
package com.valbevan.fusionreactor.toolkit;

import java.io.StringWriter;

public class JSonPrettyStringWriter extends StringWriter
{

   private static final int NUMBER_OF_SPACES_TO_INDENT = 4;
   private final String indentString;
   private int indent = 0;
   /**
    * inString and escaped persist across write calls, so a literal split between two writes is
    * still tracked.
    */
   private boolean inString = false;
   private boolean escaped = false;

   public JSonPrettyStringWriter()
   {
      indentString = String.format("%" + NUMBER_OF_SPACES_TO_INDENT + "s", "");
   }

   @Override
   public void write(String str)
   {
      // Each character goes through write(int), which leaves a bracket or comma inside a JSON string
      // literal unformatted.
      char[] chrs = new char[str.length()];
      str.getChars(0, str.length(), chrs, 0);
      for (int i = 0; i < chrs.length; i++)
      {
         write(chrs[i]);
      }
   }

   @Override
   public void write(int c)
   {
      if (inString)
      {
         // The character after a backslash is copied as is, so an escaped quote does not end the
         // literal.
         if (escaped) escaped = false;
         else if ((char) c == '\\') escaped = true;
         else if ((char) c == '"') inString = false;
         super.write(c);
      }
      else if ((char) c == '[' || (char) c == '{')
      {
         super.write(c);
         super.write('\n');
         indent++;
         writeIndentation();
      }
      else if ((char) c == ',')
      {
         super.write(c);
         super.write('\n');
         writeIndentation();
      }
      else if ((char) c == ']' || (char) c == '}')
      {
         // A closer first drops to a new line one level shallower; for example '{}' becomes '{',
         // newline, four spaces, newline, '}'.
         super.write('\n');
         indent--;
         writeIndentation();
         super.write(c);
      }
      else
      {
         if ((char) c == '"') inString = true;
         super.write(c);
      }
   }

   private void writeIndentation()
   {
      for (int i = 0; i < indent; i++)
      {
         super.write(indentString);
      }
   }
}
