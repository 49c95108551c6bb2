/*
 * Rewrites a SQL string with its literal values masked. It walks tokens from SQLTokenizer, copying
 * most unchanged but replacing NUMBER and STRING tokens, and the values inside a VALUES list, with
 * '?'. With equalCharSizing each masked token becomes as many '?' as it had characters; otherwise
 * it becomes one '?'. A tokenizer exception ends the walk, and the output built so far is
 * returned.
 */
package com.valbevan.fusionreactor.toolkit;

import java.io.EOFException;

public class SQLObfuscation
{
   public static String obfuscateSqlString(String sqlString)
   {
      return obfuscateSqlString(sqlString, true);
   }

   public static String obfuscateSqlString(String sqlString, boolean equalCharSizing)
   {
      // A null sqlString throws NullPointerException here, outside the try.
      StringBuilder out = new StringBuilder(sqlString.length());
      try
      {
         SQLTokenizer sqlTokenizer = new SQLTokenizer(sqlString);
         SQLToken token = sqlTokenizer.next();
         while (token.getType() != SQLTokenType.END)
         {
            // A VALUES keyword starts a nested loop that masks every token in brackets that is not
            // an operator, whitespace or comment; "VALUES (12, 3)" becomes "VALUES (??, ?)".
            if (token.getType() == SQLTokenType.IDENTIFIER && token.getSqlString().equalsIgnoreCase("VALUES"))
            {
               boolean inCurly = false;
               int inBracket = 0;
               while (token.getType() != SQLTokenType.END)
               {
                  if (token.getType() == SQLTokenType.OPERATOR)
                  {
                     // Inside braces nothing is copied: '{' is written followed by one '?', so
                     // "{fn x(1)}" becomes "{?}"; brackets inside braces still change the depth.
                     if (!inCurly)
                        out.append(token.getSqlString());
                     if (token.getSqlString().equals("("))
                        inBracket++;
                     else if (token.getSqlString().equals(")"))
                     {
                        inBracket--;
                        // The break skips the advance at the end of this branch, leaving the
                        // already written ')' as the current token.
                        if (inBracket == 0)
                           break;
                     }
                     else if (token.getSqlString().equals("{"))
                     {
                        inCurly = true;
                        out.append("?");
                     }
                     else if (token.getSqlString().equals("}"))
                     {
                        inCurly = false;
                        out.append('}');
                     }
                     token = sqlTokenizer.next();
                  }
                  else
                  {
                     if (inCurly)
                     {
                        token = sqlTokenizer.next();
                     }
                     else if (token.getType() == SQLTokenType.WHITESPACE || token.getType() == SQLTokenType.COMMENT)
                     {
                        out.append(token.getSqlString());
                        token = sqlTokenizer.next();
                     }
                     else
                     {
                        // Tokens after VALUES but before the first '(' are copied unchanged
                        // because the depth is still zero.
                        if (inBracket > 0)
                        {
                           if (equalCharSizing)
                           {
                              int len = token.getSqlString().length();
                              for (int i = 0; i < len; i++)
                              {
                                 out.append('?');
                              }
                           }
                           else
                              out.append('?');
                        }
                        else
                           out.append(token.getSqlString());
                        token = sqlTokenizer.next();
                     }
                  }
               }
               // Steps past the closing ')' left current by the break.
               token = sqlTokenizer.next();
            }
            else if (
               token.getType() != SQLTokenType.NUMBER && token.getType() != SQLTokenType.STRING)
            {
               out.append(token.getSqlString());
               token = sqlTokenizer.next();
            }
            else
            {
               // Outside VALUES, a number or string literal is masked; with equalCharSizing "123"
               // becomes "???".
               if (equalCharSizing)
               {
                  int len = token.getSqlString().length();
                  for (int i = 0; i < len; i++)
                  {
                     out.append('?');
                  }
               }
               else
                  out.append('?');
               token = sqlTokenizer.next();
            }
         }
      }
      catch (IllegalArgumentException iar)
      {
      }
      catch (IllegalStateException ise)
      {
      }
      catch (EOFException eof)
      {
      }
      // Also reached after a tokenizer exception, returning partial output.
      return out.toString();
   }
}
