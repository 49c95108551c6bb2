/*
 * Shows a warning page explaining why CPU sampling cannot run, chosen by the numeric "error"
 * parameter. Codes 1, 2 and 3 each set their own title and message; any other number builds a page
 * with an empty title and an empty message. With no "error" parameter, doCommand sets no page
 * string at all.
 */
package com.valbevan.fusionreactor.plugin.profile.sampler.cpu.pages;

import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class JmxErrorPage extends PageContributorImpl {
    public static final String PAGE_URL = "jmxError";

    @Override
    protected void doCommand() throws Exception {
        String error = this.parameters.get("error");
        if (error != null) {
            // A non-numeric value makes parseInt throw, and the exception leaves doCommand.
            int errorFlag = Integer.parseInt(error);
            String title = "";
            StringBuilder helpfulMessage = new StringBuilder();
            if (errorFlag == 1) {
                title = "Unsupported Java Version";
                helpfulMessage.append("CPU Sampling features is <b>unsupported</b> on this version of Java.");
                helpfulMessage.append(" Please update to Java 6 (or above).");
            } else if (errorFlag == 2) {
                title = "Unsupported Java Management Extension";
                helpfulMessage.append("Your JVM does not support CPU time measurement provided by the JMX library.");
                helpfulMessage.append(" Please look at other JVMs.");
            } else if (errorFlag == 3) {
                title = "ThreadCpuTimeEnabled is false";
                helpfulMessage.append("You have thread CPU timing disabled. This has to be enabled for the Sampler to work.");
                helpfulMessage.append(" This can be enabled ");
                // The link points at the "jmxbeans" page, where the setting can be changed.
                helpfulMessage.append(Link.reactorCommandHref("jmxbeans", "", "here"));
                helpfulMessage.append(", under java.lang.MemoryPool.Threading. \n");
                helpfulMessage.append(" Please note: setting ThreadCpuTimeEnabled to true could affect performance in some JVM implementations.");
            }

            // The page is built for every numeric code, including unknown ones, which fall through
            // with the empty defaults.
            PageBuilder pageBuilder = new PageBuilder(getPageUrlId(), title);
            pageBuilder.addTextSection(helpfulMessage.toString(), " left alert alert-warn");

            this.setPageString(pageBuilder.toJSONString());
        }
    }

    @Override
    protected String getPageUrlId() {
        return PAGE_URL;
    }

}
