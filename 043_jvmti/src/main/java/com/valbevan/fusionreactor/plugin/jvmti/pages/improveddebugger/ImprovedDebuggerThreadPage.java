/*
 * Serves the thread list for the improved debugger by reusing ThreadPage and its inherited checker
 * and interactiveHandler fields. A checker error becomes the whole response. Otherwise an op is
 * handled first and resumeAll is passed to the handler. The response is then either a hit page
 * when details is present, or an overview table wired to the improvedDebuggerThreads script
 * functions.
 */
package com.valbevan.fusionreactor.plugin.jvmti.pages.improveddebugger;

import com.valbevan.fusionreactor.plugin.jvmti.IInteractiveHandler;
import com.valbevan.fusionreactor.plugin.jvmti.pages.ThreadPage;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Reference(name = "interactiveHandler", referenceInterface = IInteractiveHandler.class,
        cardinality = ReferenceCardinality.MANDATORY_UNARY)
public class ImprovedDebuggerThreadPage extends ThreadPage {
    public static final String PAGE_URL = "debugDebuggerThreads";

    @Override
    protected void doCommand() throws Exception {

        String error = checker.getErrorContent();
        if (error != null) {
            setPageString(error);
            return;
        }

        if (parameters.containsKey("op")) {
            // A true result from doOperation means the response is already complete, so no table
            // is built.
            if (doOperation()) return;
        }
        if (parameters.containsKey("resumeAll")) {
            // Resuming comes before rendering, so the page built below reflects the resumed
            // threads.
            interactiveHandler.resumeAll();
        }
        if (parameters.containsKey("details")) {
            generateHitPage();
        } else {
            generateOverviewTable("improvedDebuggerThreadsDetails", "improvedDebuggerThreadsAction", "improvedDebuggerThreadsAction");
        }

    }

    @Override
    public String getPageUrlId() {
        return PAGE_URL;
    }
}
