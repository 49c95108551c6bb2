package com.valbevan.fusionreactor.plugin.jvmti.pages.errors;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.jvmti.api.JvmtiApi;
import com.valbevan.fusionreactor.plugin.jvmti.pages.UIMessages;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;

import java.io.File;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;

/**
 * Answers the debugger pages with a warning page when the native library is missing (with the
 * -agentpath example for this instance) or older than the debugger needs.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IInstallationChecker.class)
public class InstallationChecker implements IInstallationChecker {

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IConfiguration reactorConfig;

    @Override
    public String getErrorContent() {
        if (!JvmtiApi.isInstalled()) {
            String frRootPath = reactorConfig.getStringValue("instance_location");
            File instanceDir = new File(frRootPath == null ? "." : frRootPath);
            return errorPage(UIMessages.getNativeLibMissingMessage(instanceDir));
        }
        if (JvmtiApi.isOutOfDate()) {
            return errorPage(UIMessages.getOutOfDateLibraryMessage());
        }
        return null;
    }

    private static String errorPage(String message) {
        PageBuilder builder = new PageBuilder("jvmtiInstallation", UIMessages.JVMTI_NICE_NAME);
        builder.addTextSection(message, " left alert alert-warn");
        return builder.toJSONString();
    }

    protected void bindReactorConfig(IConfiguration reactorConfig) {
        this.reactorConfig = reactorConfig;
    }

    protected void unbindReactorConfig(IConfiguration configuration) {
        if (this.reactorConfig == configuration) {
            this.reactorConfig = null;
        }
    }
}
