package com.valbevan.fusionreactor.html;

/**
 * A field check as the settings pages write it: the field's id, its label and the kind of check,
 * for example {@code new FieldValidation("remoting__server__poll_timeout", "Heartbeat Timeout",
 * "integer1+")}.
 */
public class FieldValidation extends FieldSpec
{
  public FieldValidation(String fieldId, String label, String check)
  {
    super(fieldId, label, check);
  }
}
