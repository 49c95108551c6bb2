/*
 * A table-of-contents node that keeps an ordered list of child elements, an open/closed flag
 * (closed by default) and an optional icon; add appends a child, points that child's parent back
 * at this section and returns the section so calls can be chained.
 */
package com.valbevan.fusionreactor.capi.ux.toc;

import java.util.ArrayList;
import java.util.List;

public class TOCSection extends TOCElement {

  private boolean openState = false;

  private List<TOCElement> elements = new ArrayList<TOCElement>();

  private String icon;

  /**
   * The two-argument form passes an empty url; the one-argument form below also leaves the name
   * null.
   */
  public TOCSection(String text, String name) {
    super(text, name, "");
  }

  public TOCSection(String text, String name, String url) {
    super(text, name, url);
  }

  public String getIcon() {
    return icon;
  }

  public void setIcon(String icon) {
    this.icon = icon;
  }

  public TOCSection(String text) {
    super(text, null, "");
  }

  public TOCSection add(TOCElement element) {
    elements.add(element);
    element.setParent(this);
    return this;
  }

  public List<TOCElement> getElements() {
    return elements;
  }

  public void setOpenState(boolean openState) {
    this.openState = openState;
  }

  public boolean getOpenState() {
    return openState;
  }

  public void addFirst(TOCElement tocElement) {
    elements.add(0, tocElement);
  }
}
