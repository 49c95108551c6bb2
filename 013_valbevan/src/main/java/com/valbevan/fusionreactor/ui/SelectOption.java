/*
 * Holds the submitted value and visible label of one select option, and a hidden flag: a hidden
 * option is listed only while its value is the selected one.
 */
package com.valbevan.fusionreactor.ui;

public class SelectOption {
  public String value;
  public String label;
  public boolean hidden;

  public SelectOption(String value, String label) {
    this.value = value;
    this.label = label;
    this.hidden = false;
  }

  public SelectOption(String value, String label, boolean hidden) {
    this.value = value;
    this.label = label;
    this.hidden = hidden;
  }

}
