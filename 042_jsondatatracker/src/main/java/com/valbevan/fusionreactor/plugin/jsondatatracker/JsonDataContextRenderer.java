/*
 * Builds the transaction tab that shows the JSON captured by the tracker component. getDictionary
 * limits this renderer to transactions whose flavour matches the JsonDataContext class name.
 * getTabPage reads that context's payload and inflates the input and output bytes with the
 * compression stored under "compress". It then adds them as code sections, plus a stack trace when
 * an "exception" entry is present. If inflation fails, an alert and at most 1024 escaped
 * characters of the raw bytes are shown instead.
 */
package com.valbevan.fusionreactor.plugin.jsondatatracker;

import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.fusionreactor.osgi.IJsonSerializer;
import com.valbevan.fusionreactor.osgi.SerializationException;
import com.valbevan.fusionreactor.plugin.template.builder.page.TabPageBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.sections.custom.CustomSection;
import com.valbevan.fusionreactor.plugin.template.sections.tab.TabPage;
import com.valbevan.fusionreactor.plugin.transitrenderers.context.BaseContextRenderer;
import com.valbevan.fusionreactor.toolkit.JSonPrettyStringWriter;

import java.io.StringWriter;
import java.mixins.fusionreactor.api.JsonDataTrackerUtils;
import java.util.Dictionary;
import java.util.Map;
import java.util.Properties;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.log.LogService;

@Component(policy = ConfigurationPolicy.IGNORE)
public class JsonDataContextRenderer extends BaseContextRenderer {

    /**
     * Used both as the filter value and as the tab page id, so it must equal the context id the
     * tracker component attaches.
     */
    private static final String FLAVOUR = JsonDataContext.class.getName();

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private LogService logService;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    IJsonSerializer serializer;


    @Override
    protected Dictionary<String, Object> getDictionary() {
        Dictionary dictionary = new Properties();

        try {
            // If the filter string fails to parse, the error is only logged and the returned
            // dictionary carries no filter entry.
            dictionary
                    .put("__transit_service_filter", getComponentContext().getBundleContext().createFilter(
                            "(__transit_txn_flavor=" + FLAVOUR + ")"));
        } catch (InvalidSyntaxException e) {
            getLogger().log(LogService.LOG_ERROR, "Error: " + e.getLocalizedMessage());
        }
        return dictionary;
    }

    public LogService getLogger() {
        return logService;
    }


    @Override
    public ITransactionRenderer.ITransactionPage getTabPage(Context context, Map model) {
        final TabPage tabPage = new TabPage(FLAVOUR, "Json Data");
        TabPageBuilder tabPageBuilder = new TabPageBuilder(tabPage);

        // Keys read here ("compress", "input_data", "input_type", "output_data", "output_type",
        // "exception") are those written by the tracker component, except "exception", which that
        // component never sets.
        Map<Object, Object> payload = context.getPayload();

        IJsonSerializer.ECompression compress = (IJsonSerializer.ECompression) payload.get("compress");
        Object inputData = payload.get("input_data");
        // String.valueOf turns a missing type into the text "null" rather than a null reference,
        // so the type check below always receives a string.
        String inputType = String.valueOf(payload.get("input_type"));
        Object outputData = payload.get("output_data");
        String outputType = String.valueOf(payload.get("output_type"));

        // Only non-empty byte arrays are rendered; a missing or differently typed entry just
        // leaves its section out.
        if (inputData != null && JsonDataTrackerUtils.isCorrectType(inputType) && inputData instanceof byte[] && ((byte[]) inputData).length > 0) {
            renderJsonSection("Input", (byte[]) inputData, compress, tabPageBuilder);
        }

        if (outputData != null && JsonDataTrackerUtils.isCorrectType(outputType) && outputData instanceof byte[] && ((byte[]) outputData).length > 0) {
            renderJsonSection("Output", (byte[]) outputData, compress, tabPageBuilder);
        }

        Object exception = payload.get("exception");

        if (exception != null) {
            // The cast assumes any "exception" entry is a Throwable.
            tabPageBuilder.addStackTraceSection((Throwable) exception, true, true, true);
        }

        return new ITransactionRenderer.ITransactionPage() {
            public Object getPage() {
                return tabPage;
            }
        };
    }

    /**
     * The same "compress" value is applied to both directions, because the tracker stores one
     * value per payload.
     */
    private void renderJsonSection(String title, byte[] data, IJsonSerializer.ECompression compress, TabPageBuilder tabPageBuilder) {
        try {
            if (compress != null) {
                // On success data is replaced by the inflated bytes; on failure it still holds the
                // compressed bytes, which is what the fallback below shows.
                data = serializer.decompress(data, compress);
            }
            addCodeSection("Json " + title + " Data", tabPageBuilder, data);

        } catch (SerializationException e) {
            // The original title keeps its capital letter for the section heading, while the
            // lowercased copy is used inside the message sentences.
            String oldTitle = title;
            title = title.toLowerCase();
            logService.log(LogService.LOG_ERROR, "Failed to decompress JSON " + title + " stream", e);
            tabPageBuilder.addTextSection("Json Raw " + oldTitle + " Data","Failed to decompress Json " + title + " stream.\nRaw " + title + " data below:", " alert alert-error");
            String escapedRawData = Formatter.htmlEscape(new String(data));
            // Escaping happens before the cut, so the 1024 limit counts escaped characters, and an
            // escape sequence can be split at the end.
            escapedRawData = escapedRawData.substring(0, Math.min(escapedRawData.length(), 1024));
            tabPageBuilder.addCodeSection(escapedRawData, "");
        }
    }

    /**
     * Picks the display form by content. Text still starting with ":)" is Smile the tracker did
     * not decode and is shown as is. Anything else is pretty-printed and tagged as JSON.
     */
    private static void addCodeSection(String title, TabPageBuilder tabPageBuilder, byte[] json) {
        if (json == null) {
            return;
        }

        String jsonAsString = new String(json);
        StringWriter sw = new JSonPrettyStringWriter();
        sw.write(jsonAsString);

        CustomSection cs;
        if(!jsonAsString.startsWith(":)")) {
            // The section id comes from the full title, so "Json Input Data" gives "json_json
            // input data_data".
            cs = new CustomSection("json_" + title.toLowerCase() + "_data", title, "code") {
                @SuppressWarnings("unchecked")
                @Override
                protected Map getJsonObject() {
                    Map jsonObject = super.getJsonObject();
                    jsonObject.put("type", "json");
                    return jsonObject;
                }
            };
            cs.addValue("content", sw.toString());
        } else {
            cs = new CustomSection("raw_smile_" + title.toLowerCase() + "_data", title, "code");
            cs.addValue("content", jsonAsString);
        }

        // Both branches share this CSS class.
        cs.addValue("class", "noscroll-pre");

        tabPageBuilder.addSection(cs);
    }

    protected void bindLogService(LogService logService) {
        this.logService = logService;
    }

    protected void unbindLogService(LogService service) {
        // Clears the reference only when the service being removed is the one held, so a
        // replacement bound first is kept.
        if (logService == service) {
            logService = null;
        }
    }

    protected void bindSerializer(IJsonSerializer jsonSerializer){
        this.serializer = jsonSerializer;
    }

    protected void unbindSerializer(IJsonSerializer jsonSerializer){
        if(this.serializer == jsonSerializer) {
            this.serializer = null;
        }
    }

}
