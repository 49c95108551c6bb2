/*
 * Supplies an install4j form component whose centre is a blank panel set to stretch both across
 * and down. It takes up space in the form layout and shows nothing.
 */
package com.valbevan.fusionreactor.coldfusion.monitor.installer;

import com.install4j.api.formcomponents.AbstractFormComponent;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class EmptyComponent
        extends AbstractFormComponent
{

  /** @see com.install4j.api.formcomponents.AbstractFormComponent#createCenterComponent() */
  public JComponent createCenterComponent()
  {
    // A new empty panel is created on each call.
    return new JPanel();
  }

  /**
   * @see com.install4j.api.formcomponents.AbstractFormComponent#isFillCenterHorizontal()
   */
  public boolean isFillCenterHorizontal()
  {
    return true;
  }

  /**
   * @see com.install4j.api.formcomponents.AbstractFormComponent#isFillCenterVertical()
   */
  public boolean isFillCenterVertical()
  {
    return true;
  }

}
