package com.valbevan.fusionreactor.coldfusion.monitor.installer;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The web applications an instance home holds: folders with WEB-INF/jrun-web.xml, searched three folders deep.
 */
public class InstanceInfoTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void webApplicationsFoundDoNotLiftTheDepthLimit() throws Exception {
        for (String folder : new String[] { "a", "b" }) {
            for (int n = 0; n < 4; n++) {
                app(folder + "/app" + n);
            }
            app(folder + "/deep/deeper/app"); // four folders below the home, past the limit
        }
        assertEquals(8, new InstanceInfo("cfusion", tmp.getRoot()).getWebAppFolders().size());
    }

    private void app(String path) throws Exception {
        File descriptor = new File(tmp.getRoot(), path + "/WEB-INF/jrun-web.xml");
        descriptor.getParentFile().mkdirs();
        descriptor.createNewFile();
    }
}
