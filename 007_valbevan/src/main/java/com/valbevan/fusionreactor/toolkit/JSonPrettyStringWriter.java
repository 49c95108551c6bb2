package com.valbevan.fusionreactor.toolkit;

import java.io.StringWriter;

/**
 * The purpose of this class is to format the JSON written to a string writer with 4 space indentation.
 */
public class JSonPrettyStringWriter extends StringWriter {

  private static final int NUMBER_OF_SPACES_TO_INDENT = 4;

  private int indent = 0;

  private final String indentString;

  private boolean escape = false;

  private boolean instring = false;

  public JSonPrettyStringWriter() {
    // Pads an empty string to the width, giving a run of 4 spaces per indent level.
    indentString = String.format("%" + NUMBER_OF_SPACES_TO_INDENT + "s", "");
  }

  /**
   * String writing function. It splits the string into characters and calls write(int) for each one. This function checks if the string we are looking at is actually used
   * within a string for outputting preventing us from adding extra whitespace.
   * 
   * @param str
   *          The string.
   */
  @Override
  public void write(String str) {
    char chrs[] = new char[str.length()];
    str.getChars(0, str.length(), chrs, 0);
    for (int i = 0; i < chrs.length; i++) {
      write(chrs[i]);
    }
  }

  /**
   * Tracks string and escape state so that brackets, commas and whitespace inside JSON string
   * values are written through unchanged.
   */
  @Override
  public void write(int c) {
    // The character after a backslash is copied literally, so an escaped quote does not toggle
    // instring.
    if (escape) {
      escape = false;
      super.write(c);
    } else if ((char) c == '\\') {
      escape = true;
      super.write(c);
    } else if ((char) c == '"') {
      instring = !instring;
      super.write(c);
    } else if (((char) c == '[') || ((char) c == '{')) {
      super.write(c);
      if (!instring) {
        super.write('\n');
        indent++;
        writeIndentation();
      }
    } else if ((char) c == ',') {
      super.write(c);
      if (!instring) {
        super.write('\n');
        writeIndentation();
      }
    } else if (((char) c == ']') || ((char) c == '}')) {
      // Closing brackets go on a new line, dedented one level, before the bracket itself is
      // written.
      if (!instring) {
        super.write('\n');
        indent--;
        writeIndentation();
      }
      super.write(c);
    } else if (((char) c == '\n') || ((char) c == ' ') || ((char) c == '\t') || ((char) c == '\r')) {
      // supress all whitespace characters except whitespace when in string
      if (instring) {
        super.write(c);
      }
    } else {
      super.write(c);
    }
  }

  private void writeIndentation() {
    for (int i = 0; i < indent; i++) {
      super.write(indentString);
    }
  }

}
