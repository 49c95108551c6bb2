package com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot;

import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.fusionreactor.plugin.jvmti.pages.UIMessages;
import com.valbevan.fusionreactor.plugin.template.builder.page.TabPageBuilder;
import com.valbevan.fusionreactor.plugin.template.sections.custom.TextSection;
import com.valbevan.fusionreactor.plugin.template.sections.tab.TabPage;
import com.valbevan.fusionreactor.plugin.transitrenderers.context.BaseContextRenderer;

import java.io.File;
import java.util.Dictionary;
import java.util.Map;
import java.util.Properties;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.log.LogService;

/**
 * Context renderer for thread snapshots. It renders a stub tab page that the UI scripts use to display the
 * thread snapshot file.
 *
 * @see com.valbevan.fusionreactor.plugin.transitrenderers.context.BaseContextRenderer
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class ThreadSnapshotContextRenderer extends BaseContextRenderer {

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private LogService logService;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected ITransit transit;


    /*
     * (non-Javadoc)
     * @see com.valbevan.fusionreactor.plugin.transitrenderers.context.BaseContextRenderer#getDictionary()
     */
    @Override
    protected Dictionary<String, Object> getDictionary()
    {
        Dictionary dictionary = new Properties();

        try
        {
            // The filter restricts this renderer to transactions whose flavor matches the thread
            // snapshot context, so other flavors never reach getTabPage.
            dictionary.put("__transit_service_filter", //$NON-NLS-1$
                    getComponentContext().getBundleContext().createFilter("(__transit_txn_flavor=" + ThreadSnapshotContext.THREAD_SNAPSHOT_CONTEXT + ")")); //$NON-NLS-1$ //$NON-NLS-2$
        }
        catch (InvalidSyntaxException e)
        {
            // A bad filter is only logged; the dictionary is still returned, just without the
            // service filter entry.
            getLogger().log(LogService.LOG_ERROR, "Error: " + e.getLocalizedMessage()); //$NON-NLS-1$
        }
        return dictionary;
    }

    public LogService getLogger()
    {
        return logService;
    }

    /**
     * Builds the tab page for a thread snapshot context.
     */
    @SuppressWarnings("rawtypes")
    public ITransactionRenderer.ITransactionPage getTabPage(Context context, Map settings)
    {
        //we have to cast the context as we need the snapshot file attached to it.
        ThreadSnapshotContext threadSnapshotContext = (ThreadSnapshotContext) context;
        TabPage tabPage = new TabPage(ThreadSnapshotContext.THREAD_SNAPSHOT_CONTEXT, "Event Snapshot");

        final TabPageBuilder tabPageBuilder = new TabPageBuilder(tabPage);

        File file = threadSnapshotContext.getFile();

        if (file != null && file.exists()) {

            try {
                // Any failure from here on, including a missing "txnid" setting, an id with fewer
                // than three slash parts or a non-numeric third part, is swallowed and the
                // mismatch alert is skipped, but the page still renders.
                String tsid = new ThreadSnapshotFile(file).getId();
                String txnid = settings.get("txnid").toString();
                if (!tsid.equals(txnid)) {
                    // the snapshot's transaction id does not match the current transaction.
                    // either it's from another request - or another session.
                    String[] fNFMessage;
                    // Ids are split on "/"; index 1 is compared as the session part and index 2 is
                    // parsed as the transaction number, e.g. "a/s1/42" gives session "s1" and
                    // transaction 42.
                    String[] tsidParts = tsid.split("\\/");
                    String[] txnidParts = txnid.split("\\/");
                    if (tsidParts[1].equals(txnidParts[1])) {
                        // this is a ts file from another transaction in the same session.
                        if (transit.getTransaction(Integer.valueOf(tsidParts[2]).intValue()) != null) {
                            // Only offers the other request when transit still holds that
                            // transaction, otherwise a not-available message is shown.
                            fNFMessage = UIMessages.getTSFileInOtherRequestAvailable(String.valueOf(tsidParts[2]));
                        } else {
                            fNFMessage = UIMessages.getTSFileInOtherRequestNotAvailable();
                        }
                    } else {
                        fNFMessage = UIMessages.getTSFileInOtherSession();
                    }
                    // Each message array is expected to hold at least three parts: a title and two
                    // body parts joined together.
                    tabPageBuilder.addDismissableAlertSection("TSNotInTransactionMessage", fNFMessage[0], fNFMessage[1] + fNFMessage[2] + " hide");
                }
            } catch (Throwable t) {
            }

            // These sources are added even when the ids mismatch, so the snapshot still loads
            // alongside the alert.
            tabPageBuilder.addCssSource("plugin/fr-jvmti-lib/css/jvmti.css");
            tabPageBuilder.addJsSource("plugin/fr-jvmti-lib/js/jvmti.js");
            tabPageBuilder.addJsSource("plugin/fr-jvmti-lib/js/threadsnapshot.js");
            // The hidden section carries only the file name; the scripts read it to locate the
            // snapshot file.
            TextSection textSection = new TextSection("snap_placeholder", file.getName(), null, "hide");
            tabPageBuilder.addSection(textSection);
        } else {
            // Covers both a null file and a file that no longer exists on disk.
            String[] fNFMessage = UIMessages.getTSFileNotFoundMessage();
            tabPageBuilder.addTextSection(fNFMessage[0], fNFMessage[1] + fNFMessage[2]);
        }

        return new ITransactionRenderer.ITransactionPage()
        {
            public Object getPage()
            {
                return tabPage;
            }

        };
    }

    /**
     * Bind a new {@link LogService} to this object.
     * @param logService - The service to bind.
     */
    protected void bindLogService(LogService logService)
    {
        this.logService = logService;
    }

    /**
     * Unbind a {@link LogService} from this object
     * @param service - The service to unbind.
     */
    protected void unbindLogService(LogService service)
    {
        //if logging service been removed
        if (this.logService == service)
        {
            // Only clears the field if the departing service is the bound one, so a late unbind of
            // an old service cannot drop a newer binding.
            this.logService = null;
        }
    }

    /**
     * Bind a new {@link ITransit} to this object.
     * @param transit - The service to bind.
     */
    protected void bindTransit(ITransit transit)
    {
        this.transit = transit;
    }

    /**
     * Unbind a {@link ITransit} from this object
     * @param transit - The service to unbind.
     */
    protected void unbindTransit(ITransit transit)
    {
        //if transit been removed
        if (this.transit == transit)
        {
            // Same guard as for the log service, so a replaced transit is not lost.
            this.transit = null;
        }
    }
}
