/*
 * Sorts entries whose text contains "- Version" before the rest, and orders each group
 * alphabetically by toString.
 */
package com.valbevan.fusionreactor.coldfusion.monitor.installer;

import java.util.Comparator;

public class ListEntryComparator
        implements Comparator
{

  public int compare(Object o1, Object o2)
  {
    boolean oneInstalled = o1.toString().indexOf("- Version") != -1;
    boolean twoInstalled = o2.toString().indexOf("- Version") != -1;
    if (oneInstalled == twoInstalled)
      return o1.toString().compareTo(o2.toString());
    else
      if (oneInstalled)
        return -1;
      else
        return 1;
  }
}
