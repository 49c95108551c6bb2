/*
 * A link entry in the table of contents that adds new-window, absolute-link, target-frame and
 * trailing-separator settings to TOCElement.
 */
package com.valbevan.fusionreactor.capi.ux.toc;

public class TOCItem extends TOCElement
{
  private boolean openInNewWindow;
  private boolean absoluteLink;
  /**
   * The two shorter constructors keep the default "content", whereas the six-argument one
   * overwrites it, even with null.
   */
  private String target = "content";
  private boolean separatorAfter = false;

  public TOCItem( String text, String name, boolean openInNewWindow, String url, boolean absoluteLink, String target )
  {
    super( text, name, url );
    this.openInNewWindow = openInNewWindow;
    this.absoluteLink = absoluteLink;
    this.target = target;
  }

  public TOCItem( String text, boolean openInNewWindow, String url, boolean absoluteLink )
  {
    // Passes text as the name, so the lowercase, space-stripped derivation never runs: "Heap
    // Usage" stays the name with its space.
    super( text, text, url );
    this.openInNewWindow = openInNewWindow;
    this.absoluteLink = absoluteLink;
  }

  public TOCItem( String text, String name, boolean openInNewWindow, String url, boolean absoluteLink )
  {
    super( text, name, url );
    this.openInNewWindow = openInNewWindow;
    this.absoluteLink = absoluteLink;
  }

  public boolean isOpenInNewWindow()
  {
    return openInNewWindow;
  }

  public boolean isAbsoluteLink()
  {
    return absoluteLink;
  }

  public String getTarget()
  {
    return target;
  }

  public boolean isSeparatorAfter()
  {
    return separatorAfter;
  }

  public void setSeparatorAfter( boolean separatorAfter )
  {
    this.separatorAfter = separatorAfter;
  }
}
