/*
 * Packages a new snapshot directory as an OSGi event: the factory stores the File under "value" on
 * the fixed TOPIC, and getDirectory casts it back.
 */
package com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot.config;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.osgi.service.event.Event;

public class DirConfigChangeEvent extends Event {

    public static String TOPIC = "jvmtiThreadSnapshotDir";
    public static String DIR = "value";

    /**
     * Private, so every instance comes from newDirConfigEvent with matching topic and key.
     */
    private DirConfigChangeEvent( String topic, Map<String, ?> properties ) {
        super( topic, properties );
    }

    public File getDirectory() {
        return (File) getProperty( DIR );
    }

    public static DirConfigChangeEvent newDirConfigEvent( File dir ) {
        Map<String, File> map = new HashMap<String, File>();
        map.put( DIR, dir );

        return new DirConfigChangeEvent( TOPIC, map );
    }

}
