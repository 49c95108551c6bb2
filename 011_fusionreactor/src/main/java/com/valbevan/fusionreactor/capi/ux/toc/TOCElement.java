/*
 * Base for table-of-contents entries, holding display text, url, an identifying name, position
 * hints, an optional visibility authority and a parent link. Equality and hashing depend only on
 * the name.
 */
package com.valbevan.fusionreactor.capi.ux.toc;

public abstract class TOCElement
{
  public static final int POS_BEFORE = 0;
  public static final int POS_AFTER = 1;
  public static final int POS_FIRST = 2;
  public static final int POS_LAST = 3;
  public static final int POS_UNDEFINED = 4;

  private final String text;
  private String url;
  private final String name;
  /**
   * Starts as POS_UNDEFINED until setPositionOrdinal assigns one of the POS_ constants.
   */
  private int ordinal = POS_UNDEFINED;
  private String positionName = null;
  private IVisibilityAuthority visibilityAuthority = null;
  private boolean top = false;

  private TOCElement parent;

  public TOCElement( String text, String name, String url )
  {
    this.text = text;
    this.url = url;
    if ( name == null )
    {
      // Derives the name from the text: "Heap Usage" becomes "heapusage". The text must be
      // non-null on this path, and only spaces are removed.
      this.name = text.toLowerCase().replaceAll( " ", "" );
    }
    else
    {
      this.name = name;
    }
  }

  public String getUrl()
  {
    return url;
  }

  public String getName()
  {
    return name;
  }

  public String getText()
  {
    return text;
  }

  public int getPositionOrdinal()
  {
    return ordinal;
  }

  public void setPositionOrdinal( int ordinal )
  {
    this.ordinal = ordinal;
  }

  public String getPositionName()
  {
    return positionName;
  }

  public void setPositionName( String name )
  {
    this.positionName = name;
  }

  public IVisibilityAuthority getVisibilityAuthority()
  {
    return visibilityAuthority;
  }

  public void setVisibilityAuthority( IVisibilityAuthority visibilityAuthority )
  {
    this.visibilityAuthority = visibilityAuthority;
  }

  public boolean isTop()
  {
    return top;
  }

  public void setTop( boolean top )
  {
    this.top = top;
  }

  public TOCElement getParent()
  {
    return parent;
  }

  /**
   * Package-private, so only classes in this package can attach an element to a parent.
   */
  void setParent( TOCElement parent )
  {
    this.parent = parent;
  }

  @Override
  public boolean equals( Object o )
  {
    if ( this == o )
    {
      return true;
    }
    if ( !( o instanceof TOCElement ) )
    {
      return false;
    }

    TOCElement that = (TOCElement) o;

    // Two elements with the same name are equal even when their text or url differ, which matches
    // hashCode below; collections therefore treat them as one entry.
    if ( name != null ? !name.equals( that.name ) : that.name != null )
    {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode()
  {
    return name != null ? name.hashCode() : 0;
  }
}
