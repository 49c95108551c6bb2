package com.valbevan.fusionreactor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.config.Configuration;

import java.io.File;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FusionRequestTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void xmlExportHoldsTheRequest() throws Exception {
        Configuration saved = FusionReactor.configuration;
        FusionReactor.configuration = new Configuration(new Properties(), new File(tmp.getRoot(), "reactor.conf"));
        FusionRequest fr = new FusionRequest();
        try {
            fr.setCfid("cf-42");
            int listeners = FusionReactor.getEventListeners().length;
            String xml = fr.toXml();
            assertTrue(xml, xml.contains("<string>cf-42</string>"));
            assertEquals(listeners, FusionReactor.getEventListeners().length);
        } finally {
            FusionReactor.removeEventListener(fr);
            FusionReactor.configuration = saved;
        }
    }
}
