/*
 * Keeps line entries in insertion order, duplicates included. The iterator walks the live list, so
 * adding an entry during iteration makes it fail fast.
 */
package com.valbevan.fusionreactor.plugin.jvmti.smap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LineSection {

    private final List<LineSectionEntry> entries = new ArrayList<LineSectionEntry>();

    public void add( LineSectionEntry entry ) {
        entries.add( entry );
    }

    public Iterator<LineSectionEntry> iterator() {
        return entries.iterator();
    }

}
