package com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot.config;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class DirConfigChangeEventTest {

    @Test
    public void eventGivesBackTheDirectory() {
        File dir = new File("snapshots");
        assertEquals(dir, DirConfigChangeEvent.newDirConfigEvent(dir).getDirectory());
    }
}
