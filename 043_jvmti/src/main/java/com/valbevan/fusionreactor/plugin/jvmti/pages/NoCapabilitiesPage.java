package com.valbevan.fusionreactor.plugin.jvmti.pages;

import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;

/**
 * Explains that the JVM refused the debugger the capabilities it needs (for example because
 * another debugger is attached); the pages redirect here when a call fails for that reason.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class NoCapabilitiesPage extends PageContributorImpl {
    public static final String PAGE_URL = "debugNoCapabilities";

    @Override
    protected void doCommand() throws Exception {
        PageBuilder builder = new PageBuilder("noCapabilities", UIMessages.JVMTI_NICE_NAME);
        builder.addTextSection(UIMessages.getCapabilitiesMissingMessage(), " left alert alert-warn");
        setPageString(builder.toJSONString());
    }

    @Override
    protected String getPageUrlId() {
        return PAGE_URL;
    }
}
