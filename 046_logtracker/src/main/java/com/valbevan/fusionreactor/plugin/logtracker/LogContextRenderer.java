/*
 * Renders a transaction's LogContext as a "Logging" tab. getDictionary registers the renderer for
 * contexts whose flavor is the LogContext name, and getTabPage turns each stored LogEntry into a
 * table row with its time, level, message text and any exception chain. When the context holds no
 * entries, a single info text section is shown instead. The LogService reference is used only to
 * report a bad service filter.
 */
package com.valbevan.fusionreactor.plugin.logtracker;

import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.fusionreactor.plugin.template.builder.RowBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.TabPageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.sections.tab.TabPage;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;
import com.valbevan.fusionreactor.plugin.transitrenderers.context.BaseContextRenderer;

import java.util.Collection;
import java.util.Date;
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
 * Listen to {@link LogContext.LogEntry}'s and display them as rows in a table.
 * Will also list exception stack traces.
 *
 *
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class LogContextRenderer extends BaseContextRenderer {

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private LogService logService;

    @Override
    protected Dictionary<String, Object> getDictionary()
    {
        Dictionary properties = new Properties();
        // If building the filter fails, the error is logged and the dictionary is returned without
        // the "__transit_service_filter" entry.
        try {
            properties.put("__transit_service_filter",
                    this.getComponentContext().getBundleContext().createFilter("(__transit_txn_flavor=" + LogContext.LOG_CONTEXT + ")"));
        } catch (InvalidSyntaxException e) {
            getLogger().log(LogService.LOG_ERROR, "Error: " + e.getLocalizedMessage());
            
        }
        return properties;
    }

    /**
     * @return the logger
     */
    public LogService getLogger() {
        return this.logService;
    }

    /**
     * Our table headers
     */
    private static final String[] HEADER = { "Timestamp", "Level", "Message", "Exception"   };

    /**
     * The relative widths of the header boxes.
     */
    private static final double[] WIDTHS = { 10,10,30,60};

    @Override
    public ITransactionRenderer.ITransactionPage getTabPage(final Context context, final Map settings) {

        // Relies on the service filter from getDictionary to route only LogContext instances here;
        // any other Context type makes this cast throw ClassCastException.
        final LogContext logContext = (LogContext)context;
        
        final TabPage tabPage = new TabPage(LogContext.LOG_CONTEXT, "Logging");

        final TabPageBuilder tabPageBuilder = new TabPageBuilder(tabPage);
        // The collection is read once and used for both the emptiness check and the rows.
        Collection<LogContext.LogEntry> logs = logContext.list();

        if (!logs.isEmpty()) {
            final TableSectionBuilder table = tabPageBuilder.addTableSection("log_table", "");
            table.setHeaders(HEADER, WIDTHS);

            // cnt is incremented twice per entry, so the first row id is row_id_1, the second
            // row_id_3, and so on; the ids stay unique within the table.
            int cnt = 0;
            for (LogContext.LogEntry entry : logs) {
                cnt++;
                final RowBuilder bpRow = table.addRow("row_id_" + (cnt++));
                // The cell shows the time of day, with the date added as an extra on the same
                // cell; both come from the entry's millisecond timestamp.
                Cell timeCell = new Cell(Formatter.getTimeFormat().format(new Date(entry.getTimeStamp())));
                timeCell.addExtra(Formatter.getDateFormat().format(new Date(entry.getTimeStamp())));
                bpRow.addCell(timeCell);
                bpRow.addCell(entry.getLevel());
                bpRow.addCell(Formatter.htmlEscape(entry.getArgsAsString().replace("\n", "</br>")));

                // getThrowable returns only the first Throwable among the log arguments, so at
                // most one exception chain is rendered per entry even if several were passed.
                Throwable throwable = entry.getThrowable();

                if (throwable != null) {

                    String exceptionMessage = Formatter.htmlEscape(throwable.toString());
                    String stackTrace = Formatter.stackTraceToFormattedHtml(throwable, true, true);

                    final StringBuilder str = new StringBuilder();

                    // Each trace block is a pre element holding the escaped toString() followed by
                    // the formatted stack trace.
                    str.append("<pre class='trace' id='undefined' style='max-height: inherit'>");
                    str.append(exceptionMessage);
                    str.append("</br>");
                    str.append(stackTrace);
                    str.append("</pre>");

                    // Walks the cause chain, adding a "Caused by" block per cause until getCause
                    // returns null; for example, an exception wrapping one cause produces two pre
                    // blocks in the cell.
                    Throwable causedBy = throwable.getCause();
                    while (causedBy != null) {
                        str.append("<pre class='trace' id='undefined' style='max-height: inherit'>");
                        
                        str.append("Caused by : ");
                        str.append(Formatter.htmlEscape(causedBy.toString()));
                        str.append("</br>");
                        
                        final String causedByStackTrace = Formatter.stackTraceToFormattedHtml(causedBy, true, true);
                        str.append(causedByStackTrace);
                        str.append("</pre>");
                        causedBy = causedBy.getCause();
                    }

                    bpRow.addCell(str.toString());
                } else {
                    // An empty cell keeps every row at four cells to match HEADER and WIDTHS.
                    bpRow.addCell("");
                }

            }
        } else {
            tabPageBuilder.addTextSection("LogContext exists but is empty.", " alert alert-info " +"left");
        }

        // The page object is the TabPage that tabPageBuilder filled above.
        return new ITransactionRenderer.ITransactionPage() {
            @Override
            public Object getPage() {
                return tabPage;
            }
        };
    }

    protected void bindLogService(LogService logService) {
        this.logService = logService;
    }

    protected void unbindLogService(LogService service) {
        // The field is cleared only when the departing service is the bound one, so an unbind
        // arriving after a newer bind does not wipe the newer reference.
        if (this.logService == service) {
            this.logService = null;
        }
    }

}
