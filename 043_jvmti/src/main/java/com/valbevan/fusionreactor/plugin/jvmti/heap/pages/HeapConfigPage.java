/*
 * Renders a memory settings form for heap snapshots and GC roots scanning, and on submission
 * writes the posted values into the injected heap config before rendering. doCommand treats a
 * request carrying "trim" as a save: it parses every field, stores empty optional numbers as -1,
 * then builds the form from the config so the page shows what was just stored. decodeFilters and
 * encodeFilters convert between the user's comma or newline package list and the comma-separated
 * stored form.
 */
package com.valbevan.fusionreactor.plugin.jvmti.heap.pages;

import com.valbevan.fusionreactor.plugin.jvmti.heap.config.IHeapConfig;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.NumberField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.TextField;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.io.File;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

/**
 * Immediate component that ignores configuration; its only input is the bound heap config.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class HeapConfigPage extends PageContributorImpl {
    /**
     * Command id that the Save button posts back to and that getPageUrlId returns, so a save
     * re-enters this same doCommand.
     */
    public static final String PAGE_URL = "debugHeapConfig";


    /**
     * Mandatory reference, assigned by bindHeapConfig and cleared by unbindHeapConfig.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IHeapConfig heapConfig;

    @Override
    protected void doCommand() throws Exception {
        PageBuilder pageBuilder = new PageBuilder("heapsettings", "Memory Settings");
        // The presence of "trim" marks a form submission; a request without it only renders the
        // current settings.
        if (parameters.containsKey("trim")) {
            String maxEntries = parameters.get("max.entries");
            String trim = parameters.get("trim");
            String maxRows = parameters.get("max.rows");
            String dir = parameters.get("dir");
            String filters = parameters.get("filters");
            String heapApiTimeout = parameters.get("heap.api.timeout");
            String gcApiTimeout = parameters.get("gc.api.timeout");
            String gcMaxDepth = parameters.get("gc.max.depth");

            // An empty field means unlimited and is stored as -1, which the form later renders
            // back as an empty field.
            if (maxEntries.length() > 0) {
                heapConfig.setMaxEntries(Integer.parseInt(maxEntries));
            } else {
                heapConfig.setMaxEntries(-1);
            }
            heapConfig.setCanTrimOld(Boolean.parseBoolean(trim));
            // Unlike the other numeric fields, max.rows has no empty-value branch, so an empty
            // value throws NumberFormatException out of doCommand.
            heapConfig.setMaxRows(Integer.parseInt(maxRows));
            heapConfig.setDirectory(new File(dir));
            // The free-text list is normalised before storing, e.g. "java.lang\n java.util,"
            // becomes "java.lang,java.util".
            heapConfig.setFilters(decodeFilters(filters));

            if (heapApiTimeout.length() > 0) {
                heapConfig.setHeapApiTimeout(Long.parseLong(heapApiTimeout));
            } else {
                heapConfig.setHeapApiTimeout(-1);
            }
            if (gcApiTimeout.length() > 0) {
                heapConfig.setGcRootsApiTimeout(Long.parseLong(gcApiTimeout));
            } else {
                heapConfig.setGcRootsApiTimeout(-1);
            }
            if (gcMaxDepth.length() > 0) {
                heapConfig.setGcRootsMaxDepth(Integer.parseInt(gcMaxDepth));
            } else {
                heapConfig.setGcRootsMaxDepth(-1);
            }
            // The success message is set only after every setter has run; if a parse throws part
            // way through, the setters already called keep their new values.
            pageBuilder.setResponse(ResponsePage.successResponse("Settings updated"));
        }


        // The form is built after any update so each field reads the values just saved.
        FormSectionBuilder settingsForm = pageBuilder.addFormSection("heap_settings_form", "Memory Settings");
        settingsForm.setSubmitButton("Save Settings", Link.reactorCommand(PAGE_URL), FormSectionBuilder.Position.Bottom);
        settingsForm.setShowHeader(false);
        settingsForm.addHeader("Heap Histogram");
        settingsForm.addBooleanSelector("trim", "Remove Old Snapshots", "If true, old snapshots will be deleted when the maximum entry limit is hit.  If the maximum snapshot limit is not set then nothing will be deleted.", "Remove", "Dont remove", heapConfig.canTrimOld());
        // -1 (unlimited) is shown as an empty field, the reverse of the mapping applied on save.
        settingsForm.addNumberField("max.entries", "Maximum Snapshots", "The maximum number of snapshot files to allow in one heap directory.  If not set then the directory can have unlimited amount.", heapConfig.getMaxEntries() == -1 ? "" : String.valueOf(heapConfig.getMaxEntries()), false, NumberField.NumberFieldType.POSITIVE_INTEGER);
        // A stored row limit of zero or less is shown as 250 rather than left blank.
        settingsForm.addNumberField("max.rows", "UI Row limit", "The maximum number of rows to show in the heap view pages.  Large values can affect browser performance (and even crash older browsers).", heapConfig.getMaxRows() <= 0 ? "250" : String.valueOf(heapConfig.getMaxRows()), true, NumberField.NumberFieldType.POSITIVE_INTEGER);

        TextField textField = settingsForm.addTextField("dir", "Snapshot Directory", "The directory to store the heap snapshots into.  Changing this directory will not affect the old directory.  It will still exist and will still contain the snapshots. " + "All new snapshots will be created in this new directory.", heapConfig.getDirectory().getAbsolutePath());
        textField.addKnownValidation(IControl.Validation.isRequired);
        textField.setAutoCompleteUrl(Link.reactorCommand("debugRestFilename"));

        String filters = heapConfig.getFilters();
        // Stored commas are turned into newlines so each package sits on its own line in the text
        // area.
        settingsForm.addTextAreaField("filters", "Exclude Packages", "A comma or newline separated list of packages to exclude from the memory snapshots.<br>E.g.<br>java.lang<br>java.util", encodeFilters(filters));

        long heapApiTimeout = heapConfig.getHeapApiTimeout();
        // Any timeout of zero or less is shown empty; saving it empty then stores -1.
        settingsForm.addNumberField("heap.api.timeout", "Heap Histogram Timeout", "The maximum time (in milliseconds) the heap histogram scanner will run for.  This limits the native API call only (not FusionReactors UI or browser time)" + "Leave this value empty for unlimited duration for the heap histogram generation (live + snapshot) but this cause the page to take a long time to generate on very large heaps.", heapApiTimeout <= 0 ? "" : String.valueOf(heapApiTimeout), "ms", false, NumberField.NumberFieldType.POSITIVE_INTEGER);

        settingsForm.addHeader("Garbage Collection Roots");
        long gcRootTimeout = heapConfig.getGcRootsApiTimeout();
        settingsForm.addNumberField("gc.api.timeout", "GC Roots Timeout", "The maximum time (in milliseconds) the garbage collection root scanner (GC Roots) will run for.  This limits the native API call only (not FusionReactors UI or browser time)" + "Leave this value empty for unlimited duration but this can cause the page to take a long time to generate on large heaps.", gcRootTimeout <= 0 ? "" : String.valueOf(gcRootTimeout), "ms", false, NumberField.NumberFieldType.POSITIVE_INTEGER);

        int maxDepth = heapConfig.getGcRootsMaxDepth();
        // Depth uses the same mapping as the timeouts: zero or less renders empty and saves back
        // as -1.
        settingsForm.addNumberField("gc.max.depth", "GC Roots Max Tree Depth", "The maximum UI tree depth for the garbage collection root page to show.  This limits the UI and the datamodel size to prevent your browser becoming overloaded on large heaps." + "Leave this value empty for unlimited but this can cause the page to take a long time to load on large heaps.", maxDepth <= 0 ? "" : String.valueOf(maxDepth), false, NumberField.NumberFieldType.POSITIVE_INTEGER);


        // Both the save and the plain view end here, returning the form plus any success response
        // as JSON.
        setPageString(pageBuilder.toJSONString());
    }

    @Override
    protected String getPageUrlId() {
        return PAGE_URL;
    }

    /**
     * Splits on newlines and commas, trims each piece (which also drops a trailing '\r'), skips
     * empty pieces and joins the rest with single commas, e.g. " a, b\r\n\nc," gives "a,b,c"; an
     * empty input gives an empty string.
     */
    public static String decodeFilters(String fromUser) {
        String[] values = fromUser.split("\n|,");
        StringBuilder filtered = new StringBuilder();

        for (String value : values) {
            value = value.trim();
            if (!value.isEmpty()) {
                if (filtered.length() != 0) {
                    filtered.append(',');
                }
                if (value.endsWith(",")) {
                    filtered.append(value.substring(value.length() - 1));
                } else {
                    filtered.append(value);
                }
            }
        }

        return filtered.toString();
    }

    /**
     * Replaces each comma with a newline, so "java.lang,java.util" becomes two lines; passing that
     * through decodeFilters gives back the same string.
     */
    public static String encodeFilters(String fromConfig) {
        return fromConfig.replace(',', '\n');
    }

    /**
     * Called by the component runtime to inject the heap config before doCommand can use it.
     */
    protected void bindHeapConfig(IHeapConfig heapConfig) {
        this.heapConfig = heapConfig;
    }

    /**
     * The field is cleared only when the departing service is the one currently held, so a late
     * unbind of an older instance does not wipe a newer binding.
     */
    protected void unbindHeapConfig(IHeapConfig config) {
        if (heapConfig == config) {
            heapConfig = null;
        }
    }
}
