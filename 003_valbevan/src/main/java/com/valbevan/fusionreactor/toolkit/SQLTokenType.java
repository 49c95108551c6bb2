/*
 * Kinds of SQL token; END marks the end of input and stops the scanning loops.
 */
package com.valbevan.fusionreactor.toolkit;

public enum SQLTokenType
{
   WHITESPACE, IDENTIFIER, STRING, NUMBER, OPERATOR, COMMENT, END;
}
