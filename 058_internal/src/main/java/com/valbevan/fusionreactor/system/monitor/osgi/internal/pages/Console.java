/*
 * Shows what the JVM writes to System.out and System.err on a plugin page, when the "fork_console"
 * setting is true. fork(true) keeps the original streams in static fields and installs
 * DualOutputPrintStream wrappers around them, and doCommand renders each wrapper's asString() in
 * two side-by-side code sections. fork(false) puts the originals back and clears the static
 * fields. activate registers the component as an EventHandler for "sysmon-settingschangeevent" and
 * applies the setting once. Each such event re-reads the setting, and deactivate restores the
 * original streams.
 */
package com.valbevan.fusionreactor.system.monitor.osgi.internal.pages;

import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.sections.columns.ColumnSection;
import com.valbevan.fusionreactor.plugin.template.sections.custom.CustomSection;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.system.monitor.osgi.internal.ISMConfig;

import java.io.PrintStream;
import java.util.Dictionary;
import java.util.Hashtable;

import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.service.log.LogService;

/**
 * Page to show System.out and System.err
 */
public class Console extends PageContributorImpl implements EventHandler {

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private LogService logService;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ISMConfig config;

    //Take a reference to the original System.out and .err
    private static PrintStream systemOut;
    private static PrintStream systemErr;

    /**
     * Wrappers whose captured text doCommand displays; they are set only while forked and nulled
     * on restore.
     */
    private static DualOutputPrintStream newOut;
    private static DualOutputPrintStream newErr;
    /**
     * Static, so every instance of the page shares one forked state along with the shared stream
     * fields.
     */
    private static boolean forked = false;

    /**
     * Calling this with true while already forked leaves the current streams in place, so the
     * real streams can still be restored.
     */
    private synchronized void fork(final boolean fork) {
        if (fork) {
            if (forked) {
                return;
            }
            // The originals must be captured before System.setOut/setErr, otherwise the restore
            // path would read back the wrappers.
            systemOut = System.out;
            systemErr = System.err;
            // Wrap the original streams so their output can also be shown on the page

            newOut = new DualOutputPrintStream(systemOut);
            newErr = new DualOutputPrintStream(systemErr);
            // Routes output from System.out and System.err to the new streams
            System.setOut(newOut);
            System.setErr(newErr);
        } else {
            // Each stream is restored only if it was captured, and its fields are then nulled, so
            // a second fork(false) changes nothing.
            if (systemErr != null) {
                System.setErr(systemErr);
                systemErr = null;
                newErr = null;
            }
            if (systemOut != null) {
                System.setOut(systemOut);
                systemOut = null;
                newOut = null;
            }
        }

        // Reached on both paths except the early return, so it always matches the requested state
        // once the streams have been swapped.
        forked = fork;
    }

    @Override
    protected void activate(final ComponentContext context) {
        super.activate(context);
        final Dictionary<String, Object> dictionary = new Hashtable<String, Object>();
        // handleEvent is called only for events posted on this topic.
        dictionary.put(EventConstants.EVENT_TOPIC, "sysmon-settingschangeevent");
        dictionary.put("Service Name", Console.this.getClass().getName());
        // Kept so deactivate can unregister the handler.
        this.serviceRegistration = context.getBundleContext().registerService(EventHandler.class.getName(), this, dictionary);
        try {
            // Boolean.valueOf(String) gives true only for "true" in any case; a missing or other
            // value leaves the console unforked, as does an exception from config.get.
            Boolean forkConsole = Boolean.valueOf(this.config.get("fork_console"));
            this.fork(forkConsole);
        } catch (Exception e) {
            // ignore no config, this is the default false.
        }
    }

    @Modified
    protected void modified(final ComponentContext component) {

    }


    private ServiceRegistration serviceRegistration;

    @Override
    protected void deactivate(final ComponentContext context) {
        super.deactivate(context);
        // Runs before unregistering, so the real streams come back even if unregistering fails.
        this.fork(false);

        try {
            if (this.serviceRegistration != null) {
                this.serviceRegistration.unregister();
            }
        } catch (final IllegalStateException e) {
            // Unregistered elsewhere
        }
    }

    @Override
    protected void doCommand() throws Exception {
        PageBuilder builder = new PageBuilder(this.getPageUrlId(), "Console");

        builder.addSetHomePageButton();
        builder.addRefreshControl(PageBuilder.RefreshValue.One);

        // The page refreshes every second, so the sections re-read the wrappers' current text on
        // each build.
        if (forked) {
            CustomSection outSection = new CustomSection("out_code", "System.out", "code");
            outSection.addValue("content", newOut.asString());
            outSection.addValue("class", "console");
            outSection.setUpdatable(true);
            outSection.setShowHeader(true);

            CustomSection errSection = new CustomSection("err_code", "System.err", "code");
            errSection.addValue("content", newErr.asString());
            errSection.addValue("class", "console");
            errSection.setUpdatable(true);
            errSection.setShowHeader(true);

            ColumnSection columnSection = new ColumnSection("_col", "Colls");
            columnSection.setShowHeader(false);
            columnSection.addLeftSection(outSection);
            columnSection.addRightSection(errSection);

            builder.addSection(columnSection);
            // Loads the bundle's stylesheet for the "console" class set on both sections.
            builder.addCssSource("plugin/" + context.getBundleContext().getBundle().getSymbolicName() + "/css/style.css");
        } else {
            String symbolicName = context.getBundleContext().getBundle().getSymbolicName();
            builder.addTextSection("Console Fork is currently offline, enable it " + Link.reactorCommandHref(
                "pluginConfig", "&id=" + symbolicName, "here"), " center");
        }
        this.setPageString(builder.toJSONString());
    }

    @Override
    protected String getPageUrlId() {
        return "console";
    }

    @Override
    public void handleEvent(final Event event) {
        // Any settings event re-applies the flag; unlike in activate, an exception from config.get
        // is not caught here.
        boolean fork = Boolean.valueOf(this.config.get("fork_console"));
        this.fork(fork);
    }

}
