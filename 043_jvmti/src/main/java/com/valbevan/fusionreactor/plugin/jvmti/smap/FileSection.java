/*
 * Holds file entries keyed by integer id. Putting an id that is already present replaces its
 * entry, and get returns null for an id never stored.
 */
package com.valbevan.fusionreactor.plugin.jvmti.smap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FileSection {

    private final HashMap<Integer, FileSectionEntry> entries = new HashMap<>();

    public void put( int id, FileSectionEntry entry ) {
        entries.put( id, entry );
    }

    public FileSectionEntry get( int id ) {
        return entries.get( id );
    }

    /**
     * Names come back in HashMap iteration order, not in ascending id order.
     */
    public List<String> getFilenames() {
        List<String> filenames = new ArrayList<String>();
        for ( FileSectionEntry entry : entries.values() ) {
            filenames.add( entry.getSourceName() );
        }
        return filenames;
    }

}
