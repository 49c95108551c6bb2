package com.valbevan.fusionreactor.core;

import static org.junit.Assert.assertEquals;

import com.valbevan.help.IHelpProviderService;
import com.valbevan.help.ex.HelpConfigurationException;

import java.util.Map;

import org.junit.Test;

public class HelpToolTest {

    @Test
    public void failedProviderLookupAnswersThePlaceholder() {
        HelpTool tool = new HelpTool();
        IHelpProviderService failing = new IHelpProviderService() {
            public Object getHelpProvider(String providerClassName, Map configuration) throws HelpConfigurationException {
                throw new HelpConfigurationException("no provider");
            }
        };
        tool.bindService(failing);
        try {
            assertEquals("*Help Missing*", tool.getName());
        } finally {
            tool.unbindService(failing);
        }
    }
}
