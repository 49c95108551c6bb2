package com.valbevan.fusionreactor.fac.archiver;

import static org.junit.Assert.assertEquals;

import com.valbevan.fusionreactor.core.CoreTestSupport.WebCore;

import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The core's archiver on the instance's archive folder: an archive stored with its purge inhibited
 * is listed by getAll but never offered for purging.
 */
public class ArchiverTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private WebCore core;

    @Before
    public void startArchiver() throws Exception {
        core = new WebCore(folder.newFolder("instance"), "pw", new Properties());
        Archiver.instance().startup();
    }

    @After
    public void stopCore() {
        core.close();
    }

    @Test
    public void purgeInhibitedArchiveIsNotPurgable() throws Exception {
        Archiver archiver = Archiver.instance();
        archiver.put(folder.newFile("kept.log"), "test", "kept", new Date(), true);
        archiver.put(folder.newFile("old.log"), "test", "old", new Date(), false);

        assertEquals(2, archiver.getAll().size());
        List purgable = archiver.getAllPurgable();
        assertEquals(1, purgable.size());
        assertEquals("old", ((Archive) purgable.get(0)).getComment());
    }
}
