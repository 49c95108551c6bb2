package com.valbevan.fusionreactor.html;

/**
 * One form field checked in the browser before a settings form is sent.
 *
 * @see HtmlUtil#buildFieldArrayScript(FieldSpec[])
 */
public class FieldSpec
{
  /** the id of the form field */
  public String name;

  /** the label named in the error message */
  public String value;

  /** the kind of check, for example "integer" or "stringwithspaces" */
  public String label;

  public FieldSpec(String name, String value, String label)
  {
    this.name = name;
    this.value = value;
    this.label = label;
  }
}
