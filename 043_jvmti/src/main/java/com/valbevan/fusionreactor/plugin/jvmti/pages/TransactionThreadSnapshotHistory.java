/*
 * Extends the transit page base to show a history of transaction event snapshots for one request
 * flavor. Through its overridden getters it hands the base page its transit, configuration, metro
 * store, metro series id and query flags. The series id is built from the request flavor. The same
 * id goes into the Clear History command, so the button clears the series this page reads. The
 * four services arrive through OSGi bind methods and are dropped by the matching unbind methods.
 */
package com.valbevan.fusionreactor.plugin.jvmti.pages;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.osgi.IProfiler;
import com.valbevan.fusionreactor.plugin.jvmti.api.JvmtiApi;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.ui.extendables.transit.TransitPageImpl;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiFeatures;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiThreadStatus;
import com.valbevan.fusionreactor.server.discovery.api.IServerLookup;
import com.valbevan.fusionreactor.server.discovery.api.Server;

import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class TransactionThreadSnapshotHistory extends TransitPageImpl {

    /**
     * Mandatory single references, set by the bind methods at the end of the class; the getters
     * below hand them to the base page.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration configuration;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ITransit transit;


    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IMetroService metroService;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IServerLookup serverLookup;

    @Override
    protected ITransit getTransit() {
        return transit;
    }

    @Override
    protected IProfiler getProfiler() {
        // No profiler is supplied; the debug thread and debug features getters likewise return
        // null.
        return null;
    }

    @Override
    public IConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    protected IMetro getMetro() {
        // The metro instance is fetched from the service on each call rather than stored in a
        // field.
        return metroService.service();
    }

    @Override
    protected IJvmtiThreadStatus getDebugThread() {
        return null;
    }

    @Override
    protected String getMetroSeriesId() {
        // For a flavor of "a.b.Web" the series id is "/transit/txntracker/a.b.Web/eventSnapshot";
        // the clear command below reuses it.
        return "/transit/txntracker/" + getRequestFlavor() + "/eventSnapshot";
    }

    @Override
    public String getPageTitle() {
        // Keeps only the text after the last dot, so "a.b.Web" gives "Web"; with no dot,
        // lastIndexOf is -1, substring starts at 0 and the whole flavor is shown.
        return "Transaction Event Snapshot History: " + getRequestFlavor().substring(getRequestFlavor().lastIndexOf(".") + 1);
    }

    protected String getPageUrlId() {
        return "eventSnapshotHistory";
    }

    @Override
    public String getFinishedRequestTableTitle() {
        return null;
    }

    @Override
    public String getRunningRequestTableTitle() {
        return null;
    }

    @Override
    public boolean showFinishedRequestTable() {
        // The finished table needs a JVMTI agent that is not out of date, plus either exception
        // support enabled or a discovered server type of Server.COLDFUSION.
        return !JvmtiApi.isOutOfDate() && (JvmtiApi.isExceptionsEnabled() || serverLookup.getServer().getServer() == Server.COLDFUSION);
    }


    @Override
    public List<IControl> getPageControls() {
        // Appends to the list the base class returns, so that list must be modifiable.
        List<IControl> controls = super.getPageControls();

        // The command link carries the series id, so clearing affects only this page's series; the
        // same link is passed again as the argument of the clearHistory event function.
        IControl clear = new ButtonControl("clearHistory", "Clear History", Link.reactorCommand("command", "&cmd=clearHistory&id=" + getMetroSeriesId()));
        clear.setIcon(IControl.Icon.trash);
        clear.setEventFunction("clearHistory", new String[]{Link.reactorCommand("command", "&cmd=clearHistory&id=" + getMetroSeriesId())});
        controls.add(clear);

        return controls;
    }


    /**
     * These are the transaction event snapshot states we are interested in collecting transaction snapshots for these states.
     */
    @Override
    protected short getQueryFlags() {
        return 14;
    }

    @Override
    public boolean showApplicationFilters() {
        return true;
    }

    @Override
    protected IJvmtiFeatures getDebugFeatures() {
        return null;
    }


    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Clears the field only if the departing service is the one held, so an unbind arriving after
     * a replacement bind leaves the new service in place; the other unbind methods follow the same
     * rule.
     */
    protected void unbindConfiguration(IConfiguration configuration) {
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }

    protected void bindTransit(ITransit transit) {
        this.transit = transit;
    }
    protected void unbindTransit(ITransit transit) {
        if (this.transit == transit) {
            this.transit = null;
        }
    }
    protected void bindMetroService(IMetroService metroService) {
        this.metroService = metroService;
    }
    protected void unbindMetroService(IMetroService service) {
        if (this.metroService == service) {
            this.metroService = null;
        }
    }
    protected void bindServerLookup(IServerLookup serverLookup) {
        this.serverLookup = serverLookup;
    }
    protected void unbindServerLookup(IServerLookup lookup) {
        if (this.serverLookup == lookup) {
            this.serverLookup = null;
        }
    }
}
