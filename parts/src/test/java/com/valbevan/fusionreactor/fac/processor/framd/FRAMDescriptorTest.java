package com.valbevan.fusionreactor.fac.processor.framd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valbevan.fusionreactor.core.CoreTestSupport.WebCore;

import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A locked descriptor refuses changes to its mode and to its lock.
 */
public class FRAMDescriptorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private WebCore core;

    @Before
    public void startCore() throws Exception {
        core = new WebCore(folder.newFolder("instance"), "pw", new Properties());
    }

    @After
    public void stopCore() {
        core.close();
    }

    @Test
    public void lockedDescriptorRefusesChanges() throws Exception {
        FRAMDescriptor descriptor = new FRAMDescriptor();
        descriptor.setFACMode(2);
        descriptor.setLocked(true);

        try {
            descriptor.setFACMode(3);
            fail("mode changed while locked");
        } catch (DescriptorLockedException expected) {
        }
        try {
            descriptor.setLocked(false);
            fail("lock removed while locked");
        } catch (DescriptorLockedException expected) {
        }
        assertEquals(2, descriptor.getFACMode());
        assertTrue(descriptor.isLocked());
    }
}
