package com.valbevan.fusionreactor.ui;

/**
 * One form field checked in the browser before a settings form is sent: the field's id, the label
 * named in the error message and the kind of check, for example "integer", "integer1+" or
 * "stringwithspaces".
 *
 * @see Layout#writeJavaScriptValidationBlock(ValidationEntry[])
 */
public class ValidationEntry {
  public String id;
  public String label;
  public String type;

  public ValidationEntry(String id, String label, String type) {
    this.id = id;
    this.label = label;
    this.type = type;
  }

}
