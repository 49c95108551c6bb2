/*
 * Builds the "Processes" page as a sortable table with one row per running process, plus a
 * separate one-row totals table. buildPage asks Sigar for every process id and loads a ProcessInfo
 * for each. From those it adds a row, adds to the thread and file-descriptor sums, and collects
 * the info into a map that then replaces the ProcessInfo cache. System memory and CPU percentages
 * come from Sigar at the end. The "order_prcess_table" parameter decides the sort, and numeric
 * columns are sorted with their direction flipped. Without Sigar the page shows a warning, no rows
 * and zero totals.
 */
package com.valbevan.fusionreactor.system.monitor.osgi.internal.pages;

import com.valbevan.fusionreactor.plugin.template.builder.RowBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.service.sigar.SigarServiceManager;
import com.valbevan.fusionreactor.system.monitor.osgi.internal.Constants;
import com.valbevan.fusionreactor.system.monitor.osgi.internal.helpers.ProcessInfo;
import com.valbevan.fusionreactor.system.monitor.osgi.internal.helpers.ProcessPageRowComparator;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;

@Component(
    immediate = true,
    policy = ConfigurationPolicy.IGNORE
)
public class ProcessPage extends PageContributorImpl {

    /**
     * The graph pages keep the inherited user level, while this page asks for "manager".
     */
    protected String getRequiredUserLevel() {
        return "manager";
    }

    public String buildPage() {
        PageBuilder page = new PageBuilder("processes", "Processes");

        page.addSetHomePageButton();
        page.addCssSource("css/extra.css");

        boolean sigarAvailable = SigarServiceManager.sigarAvailable();
        if(!sigarAvailable){
            page.addTextSection(Constants.SIGAR_UNAVAILABLE," left alert alert-warn");
        }
        
        // The totals table is added before the process table.
        TableSectionBuilder totals = page.addTableSection("_totals");
        totals.setShowHeader(false);

        TableSectionBuilder table = page.addTableSection("prcess_table");

        Object refreshVal = parameters.get("refreshVal");
        if(refreshVal != null){
            // The value is parsed through String.valueOf and Integer.valueOf, so a non-numeric
            // "refreshVal" throws NumberFormatException out of buildPage. A missing one defaults
            // to Five.
            PageBuilder.RefreshValue forValue = PageBuilder.RefreshValue.getForValue(Integer.valueOf(String.valueOf(refreshVal)));
            page.addRefreshControl(forValue);
        }else{
            page.addRefreshControl(PageBuilder.RefreshValue.Five);
        }

        // -1 stays in place when Sigar is unavailable or getPid throws UnsatisfiedLinkError, and
        // then no row is bolded.
        long thisProcess = -1;
        long[] pids = new long[0];
        if(sigarAvailable) {
            Sigar sigar = ProcessInfo.getSigar();
            pids = getPidsFromSigar(sigar);

            try {
                thisProcess = sigar.getPid();
            } catch(UnsatisfiedLinkError ex) {/* no op */}
        }

        Map<Long, ProcessInfo> localCopyMap = new HashMap<Long, ProcessInfo>();

        // we will calculate this data and include it in the totals row for display
        long totalFd = 0;
        long totalThreads = 0;

        // "Total Running Processes" in the totals row uses pids.length, which still counts pids
        // skipped below.
        for(long pid : pids) {
            ProcessInfo processInfo;

            try {
                processInfo = ProcessInfo.getInfoForPID(pid);
            } catch(ProcessInfo.NoSuchProcessException ex) {
                // if there is no such process then just skip
                continue;
            }

            // pop the result in a map that we can use later
            localCopyMap.put(pid, processInfo);

            RowBuilder builder = new RowBuilder();
            if(pid == thisProcess) {
                // bold our own process
                builder.setRowClass("headBold");
            }
            // These nine cells follow the header order below, and ProcessPageRowComparator indexes
            // refer to the same positions.
            builder.getRow().setData(new String[]{processInfo.getName(),
                    String.valueOf(processInfo.getPid()),
                    processInfo.getUser(),
                    processInfo.getRunningTimeDisplay(),
                    processInfo.getMemDisplay(),
                    processInfo.getCPUDisplay(),
                    processInfo.getFileDescriptorsDisplay(),
                    processInfo.getThreadsDisplay(),
                    String.valueOf(processInfo.getPriority())});

            long threads = processInfo.getThreads();
            // Negative counts are left out of the sums but are still shown through the display
            // getters.
            if(threads >= 0) {
                totalThreads += threads;
            }

            long fds = processInfo.getFileDescriptors();
            if(fds >= 0) {
                totalFd += fds;
            }

            // This button links to the command details of each process
            if(!Boolean.getBoolean("fr.page.process.disabled")) {
                builder.addAction("details",
                    "Details",
                    IControl.Icon.log,
                    Link.reactorCommand("procDetails",
                        "&pid=" + pid));
            }

            // add the row to the table
            table.addRow(builder.getRow());
        }

        // Populate the cache
        ProcessInfo.updateCache(localCopyMap);


        double usedPercent = 0;
        // Sigar availability is checked again here, and any SigarException leaves the figure at 0.
        if(SigarServiceManager.sigarAvailable()){
            try {
                usedPercent = ProcessInfo.getSigar().getMem().getUsedPercent();
            } catch(SigarException e) {
                usedPercent = 0;
            }
        }

        double value = 0;
        if(SigarServiceManager.sigarAvailable()){
            try {
                // The combined CPU value is a fraction, so 0.25 becomes 25.0 before formatting,
                // the same percent scale as getUsedPercent.
                value =  ProcessInfo.getSigar().getCpuPerc().getCombined() * 100.0;
            } catch(SigarException e) {
                value = 0.0;
            }
        }

        totals.addRow(new String[]{"Total Running Processes: ",
                String.valueOf(pids.length),
                "Total Memory usage: ",
                Formatter.formatAsPercentage(usedPercent),
                "Total CPU usage: ",
                Formatter.formatAsPercentage(value),
                "Total Open File Descriptors: ",
                String.valueOf(totalFd),
                "Total No. Threads: ",
                String.valueOf(totalThreads)});


        // There are ten headers for nine data cells: the last, empty header sits over the action
        // column. The widths sum to 20 + 5 + 7×10 + 5 = 100.
        table.setHeaders(new String[]{
                "Process Name - File Name",
                "PID",
                "User",
                "Time",
                "Mem - Working set",
                "CPU",
                "Open File Descriptors",
                "No. Threads",
                "Priority",
                ""
        }, new double[] {
            20,
            5,
            10,
            10,
            10,
            10,
            10,
            10,
            10,
            5
        });

        page.setFooter("All numbers are for guidance only.");
        // Sort links point back to this same page command.
        table.setOrderable(true, Link.reactorCommand(getPageUrlId()));

        // get the order of the table from the request parameters
        String order = parameters.get("order_prcess_table");
        if(order == null) {
            // if the order is not set then we use the default table config
            table.setOrderByColumn(0);
            table.setAscending(true);
            table.sortTable(new ProcessPageRowComparator(0, true));
        } else {
            // we have a custom sort, lets decode it
            int[] indexes = TableSection.decodeIndexes(order);
            // Only the first decoded index is used.
            int index = indexes[0];
            table.setOrderByColumn(index);
            boolean ascendingP = TableSection.decodeAscending(order);
            // Indexes 3 to 8 (Time through Priority) are numeric. The comparator gets the opposite
            // direction while the header keeps the requested flag with an inverted caret. For
            // example, ascending on CPU (5) builds the comparator with false, putting the highest
            // CPU first. Columns 0 to 2 (name, PID, user) sort as requested.
            if(index > 2) {
                /*
                 * If we are sorting by a numeric column then we need to invert the order this is because we want higher
                 * values at the top of the list
                 */
                table.setAscending(ascendingP);
                table.invertCaret(true);
                table.sortTable(new ProcessPageRowComparator(index, !ascendingP));
            } else {
                // we are able to sort by the value
                table.setAscending(ascendingP);
                table.sortTable(new ProcessPageRowComparator(index, ascendingP));
            }
        }
        return page.toJSONString();
    }

    private long[] getPidsFromSigar(Sigar sigar) {
        // Without Sigar, or if getProcList fails, the list is empty and the page gets no process
        // rows.
        if(!SigarServiceManager.sigarAvailable()){
            return new long[0];
        }
        try{
            return sigar.getProcList();
        } catch(SigarException ex) {
            // not much we can do if we cant find the list of pids
            return new long[0];
        }
    }

    @Override protected void doCommand() throws Exception {
        setPageString(buildPage());
    }

    @Override protected String getPageUrlId() {
        return "processes";
    }
}
