/*
 * Renders a debug page showing the current and maximum bucket sizes that the hit count service
 * reports for four data source types, plus a measured deep memory size of that service. A request
 * carrying cmd=mem asks the optional instrumentation provider to measure the service and stores
 * the result in memVal, which then keeps its value across later renders until it is measured
 * again. The page is built as JSON and handed to setPageString, while the bind and unbind pairs
 * keep both service references current as services come and go.
 */
package com.valbevan.fusionreactor.plugins.pages;

import com.valbevan.fusionreactor.osgi.fwh.IInstrumentationProvider;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.plugins.metrics.api.EDataSourceType;
import com.valbevan.fusionreactor.plugins.metrics.api.IHitCountService;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;

@Component(policy = ConfigurationPolicy.IGNORE)
public class DebugPage extends PageContributorImpl {

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IHitCountService iHitCountService;

    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile IInstrumentationProvider iInstrumentationProvider;

    /**
     * Last result of getDeepObjectSize. It starts at 0, so the memory rows show 0 until a
     * measurement runs, and it keeps its old value when the provider is unbound.
     */
    private long memVal;

    @Override
    protected void doCommand() throws Exception {
        if (parameters.containsKey("cmd")) {
            final Object cmd = parameters.get("cmd");
            // Only the exact value "mem" triggers a measurement; any other cmd value just
            // re-renders the page.
            if (cmd.equals("mem")) {
                // optional dynamic reference: may be unbound at any time
                final IInstrumentationProvider provider = iInstrumentationProvider;
                if (provider != null) {
                    memVal = provider.getDeepObjectSize(iHitCountService);
                }
            }
        }

        PageBuilder pageBuilder = new PageBuilder(getPageUrlId(), "HITCOUNT: Debug");
        // The button links back to this same page id with cmd=mem, so clicking it runs doCommand
        // again through the measurement branch.
        pageBuilder.addTopButton("_cmd", "Calculate Size", Link.reactorCommand(getPageUrlId(), "&cmd=mem"));

        TableSectionBuilder bucketSection = pageBuilder.addTableSection("_de", "Bucket sizes");
        // This first row serves as the header, and each following row gives getSize and getMaxSize
        // for one EDataSourceType.
        bucketSection.addRow(new String[]{"Type", "Current", "Max"});

        bucketSection.addRow(new String[]{"Web", String.valueOf(iHitCountService.getSize(EDataSourceType.web)), String.valueOf(iHitCountService.getMaxSize(EDataSourceType.web))});
        bucketSection.addRow(new String[]{"External", String.valueOf(iHitCountService.getSize(EDataSourceType.external)), String.valueOf(iHitCountService.getMaxSize(EDataSourceType.external))});
        bucketSection.addRow(new String[]{"Database", String.valueOf(iHitCountService.getSize(EDataSourceType.database)), String.valueOf(iHitCountService.getMaxSize(EDataSourceType.database))});
        bucketSection.addRow(new String[]{"Framework", String.valueOf(iHitCountService.getSize(EDataSourceType.framework)), String.valueOf(iHitCountService.getMaxSize(EDataSourceType.framework))});
        bucketSection.addRow("------------");
        bucketSection.addRow(new String[]{"Memory Used", String.valueOf(memVal)});
        // Shows the same stored value, formatted by Formatter.formatMB.
        bucketSection.addRow(new String[]{"Memory Used (MB)", Formatter.formatMB(memVal)});
        setPageString(pageBuilder.toJSONString());
    }

    @Override
    protected String getPageUrlId() {
        return "hc_debug";
    }

    protected void bindIHitCountService(IHitCountService iHitCountService) {
        this.iHitCountService = iHitCountService;
    }

    protected void unbindIHitCountService(IHitCountService service) {
        // Clears the field only if the service being unbound is the one currently held, so an
        // unbind that arrives after a replacement bind does not wipe the newer service.
        if (iHitCountService == service) {
            iHitCountService = null;
        }
    }

    protected void bindIInstrumentationProvider(IInstrumentationProvider iInstrumentationProvider) {
        this.iInstrumentationProvider = iInstrumentationProvider;
    }

    protected void unbindIInstrumentationProvider(IInstrumentationProvider provider) {
        // Uses the same identity check as the hit count unbind, so a newer provider is never
        // cleared by a stale unbind.
        if (iInstrumentationProvider == provider) {
            iInstrumentationProvider = null;
        }
    }
}
