/*
 * Receives JSON request and response bodies from the tracker installed at activation and stores
 * each in a JsonDataContext payload on the transaction. Each track call checks configuration, MIME
 * type and data shape, and turns a Map into JSON bytes. reduceBytes then inflates GZIP or zlib
 * bodies, decodes Smile, trims, truncates and GZIP-compresses the result. Only the first non-empty
 * capture of each direction per transaction is kept, and the payload's "compress" key tells the
 * renderer how to inflate it. Limits are reread from configuration on every reduction.
 */
package com.valbevan.fusionreactor.plugin.jsondatatracker;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.osgi.IJsonSerializer;
import com.valbevan.fusionreactor.osgi.SerializationException;
import com.valbevan.fusionreactor.osgi.pluginservice.IPluginService;
import com.valbevan.fusionreactor.plugin.IPlugin;
import com.valbevan.fusionreactor.plugin.IPluginPlatform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service({IPlugin.class, IPluginService.class})
public class JsonDataTrackerComponent implements IPlugin, IPluginService, IJsonDataTrackerListener {
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    @SuppressWarnings("FieldCanBeLocal")
    protected IJsonSerializer jsonSerializer;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    @SuppressWarnings("FieldCanBeLocal")
    protected LogService logService;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    @SuppressWarnings("FieldCanBeLocal")
    protected IConfiguration configuration;

    private ComponentContext context;
    // A system property above zero and different from 1024 overrides the configured capture limit
    // in reduceBytes; the default 1024 means no override.
    private static final int JSON_LIMIT = Integer.getInteger("fr.json.interposer.limit", 1024);
    private static final boolean DISABLE_JSON_INTERPOSER = Boolean.getBoolean("fr.json.interposer.disabled");
    // These three fields are overwritten from configuration at the start of every reduceBytes call
    // while a configuration is bound, so the initial values act only without one.
    private int jsonCaptureLimit = 1024;

    private boolean smileDecodingEnabled = true;
    private int smileDecodeMax = 2048;


    // Installs a fresh tracker with this component as its only listener, so bodies reported
    // through Management reach trackInput and trackOutput.
    @SuppressWarnings("unused")
    @Activate
    protected void activate(ComponentContext context) {
        this.context = context;
        JsonDataTrackerImpl jsonTracker = new JsonDataTrackerImpl();
        jsonTracker.addListener(this);
        Management.setJsonDataTracker(jsonTracker);
    }

    // Removing the tracker from Management stops further calls while this component is inactive.
    @SuppressWarnings("unused")
    @Deactivate
    protected void deactivate(ComponentContext context) {
        this.context = null;
        Management.setJsonDataTracker(null);
    }

    public void trackInput(Object inputData, String inputType, Object transaction) {
        if (trackingInvalid(inputData, inputType, transaction)) return;

        // Anything other than a BaseTransaction is assumed to be an ITransaction whose unwrap
        // yields one; the cast fails otherwise.
        BaseTransaction baseTransaction = transaction instanceof BaseTransaction ? (BaseTransaction) transaction : (BaseTransaction) ((ITransaction) transaction).unwrap();
        byte[] bytes;
        try {
            // convert input to byte array
            bytes = toBytes(inputData);
        } catch (IllegalArgumentException | SerializationException e) {
            logService.log(LogService.LOG_ERROR, "Error: " + e.getLocalizedMessage());
            return;
        }

        // getPayload attaches a new context when the transaction has none, which is why the empty
        // case below takes it off again.
        Map<Object, Object> payload = getPayload(baseTransaction);

        if (payload != null) {

            // The first non-empty input wins; later inputs for the same transaction are reduced
            // only while no input bytes are stored.
            if (!payload.containsKey("input_data") || payload.get("input_data") == null) { // is there some input data
                byte[] toAdd = reduceBytes(bytes, inputType, payload);
                if (toAdd.length > 0) {
                    payload.put("input_data", toAdd);
                }
            }

            // The type is recorded even when the reduced bytes were empty and nothing was stored.
            if (!payload.containsKey("input_type") || payload.get("input_type") == null) {
                payload.put("input_type", inputType);
            }

            // if there is no input and no output, should remove the context
            if (payload.get("input_data") == null && payload.get("output_data") == null && baseTransaction.getContext(JsonDataContext.JSON_DATA_CONTEXT) != null) {
                baseTransaction.removeContext(JsonDataContext.JSON_DATA_CONTEXT);
            }
        }

    }

    public void trackOutput(Object outputData, String outputType, Object transaction) {
        if (trackingInvalid(outputData, outputType, transaction)) return;

        BaseTransaction baseTransaction = transaction instanceof BaseTransaction ? (BaseTransaction) transaction : (BaseTransaction) ((ITransaction) transaction).unwrap();
        byte[] bytes;
        try {
            // convert output to byte array
            bytes = toBytes(outputData);
        } catch (IllegalArgumentException | SerializationException e) {
            logService.log(LogService.LOG_ERROR, "Error: " + e.getLocalizedMessage());
            return;
        }

        // Same flow as trackInput, with the output keys.
        Map<Object, Object> payload = getPayload(baseTransaction);

        if (payload != null) {

            if (!payload.containsKey("output_data") || payload.get("output_data") == null) { // is there some output data
                byte[] toAdd = reduceBytes(bytes, outputType, payload);
                if (toAdd.length > 0) {
                    payload.put("output_data", toAdd);
                }
            }

            if (!payload.containsKey("output_type") || payload.get("output_type") == null) {
                payload.put("output_type", outputType);
            }

            // if there is no input and no output, should remove the context
            if (payload.get("input_data") == null && payload.get("output_data") == null && baseTransaction.getContext(JsonDataContext.JSON_DATA_CONTEXT) != null) {
                baseTransaction.removeContext(JsonDataContext.JSON_DATA_CONTEXT);
            }
        }
    }

    // Returns true when capture should be skipped. Skipping happens when the system property
    // disables it, the configuration flag is off, the type is not JSON or Smile, or data or
    // transaction is null. For a byte array only emptiness is then checked. Any other data must be
    // a Map on a BaseTransaction or ITransaction.
    boolean trackingInvalid(Object inputData, String dataType, Object transaction) {
        boolean jsonCaptureEnabled = configuration.getBooleanValue("request.jsondata.enabled");
        if (!DISABLE_JSON_INTERPOSER && jsonCaptureEnabled) {
            if (isWrongType(dataType))
                return true;

            if (inputData == null || transaction == null) {
                return true;
            }

            if (inputData instanceof byte[]) {
                return ((byte[]) inputData).length == 0;
            } else {
                if (!(transaction instanceof BaseTransaction || transaction instanceof ITransaction))
                    return true;
            }

            return !(inputData instanceof Map);
        } else {
            return true;
        }

    }

    // Creates the context with a new HashMap and attaches it on first use, so input and output
    // calls on one transaction share one map.
    Map<Object, Object> getPayload(BaseTransaction transaction) {
        JsonDataContext jsonContext = (JsonDataContext) transaction.getContext(JsonDataContext.JSON_DATA_CONTEXT);
        Map<Object, Object> payload;
        if (jsonContext == null) {
            payload = new HashMap<>();
            jsonContext = new JsonDataContext(JsonDataContext.JSON_DATA_CONTEXT, "Json Data", payload);
            transaction.addContext(jsonContext);
        } else {
            payload = jsonContext.getPayload();
        }
        return payload;
    }

    // Produces the stored form of a body, or an empty array when nothing is left or compression
    // fails. It writes "compress" into the given payload map on success.
    byte[] reduceBytes(byte[] toReduce, String inputType, Map<Object, Object> jsonContext) {

        if (configuration != null) {
            jsonCaptureLimit = configuration.getIntValue("request.jsondata.limit");
            smileDecodingEnabled = configuration.getBooleanValue("request.jsondata.smileenabled");
            smileDecodeMax = configuration.getIntValue("request.jsondata.smilelimit");
        }

        int calculatedJsonLimit;
        // With the property unset JSON_LIMIT is 1024, so the configured limit, for example 500,
        // applies; a property of 4096 would win instead.
        if (JSON_LIMIT != 1024 && JSON_LIMIT > 0) {
            calculatedJsonLimit = JSON_LIMIT;
        } else {
            calculatedJsonLimit = jsonCaptureLimit;
        }

        // A negative limit becomes zero, so any non-empty body truncates to just "...".
        if (calculatedJsonLimit < 0) {
            calculatedJsonLimit = 0;
        }

        // only as much data is inflated as can be kept or smile decoded
        int decompressLimit = Math.max(calculatedJsonLimit, smileDecodingEnabled ? smileDecodeMax : 0);
        // Example: limit 1024 with Smile enabled at 2048 gives 2049. The extra byte lets an
        // inflated body that exceeds the kept limit be detected by the length check below, and the
        // guard avoids overflow at Integer.MAX_VALUE.
        if (decompressLimit < Integer.MAX_VALUE) {
            decompressLimit++;
        }

        String byteString = new String(toReduce);
        // Bodies that do not look like JSON or Smile and are not blank are treated as possibly
        // compressed: GZIP first, then zlib if GZIP throws. If both fail, the raw bytes continue.
        if (!byteString.startsWith("{") && !byteString.startsWith(":)") && !byteString.startsWith("[{") && !byteString.trim().isEmpty()) {
            try {
                byte[] decompressed = inflate(toReduce, IJsonSerializer.ECompression.GZIP, decompressLimit);
                if (decompressed.length > 0) {
                    toReduce = decompressed;
                    byteString = new String(toReduce);
                }
            } catch (Throwable t) {
                // An empty inflate result also keeps the original bytes in either branch.
                try {
                    byte[] decompressed = inflate(toReduce, IJsonSerializer.ECompression.ZLIB, decompressLimit);
                    if (decompressed.length > 0) {
                        toReduce = decompressed;
                        byteString = new String(toReduce);
                    }
                } catch (Throwable e) {
                    logService.log(LogService.LOG_ERROR, "Error: " + e.getLocalizedMessage());
                }
            }
        }

        if (inputType != null) {
            if (inputType.startsWith("application/smile") && smileDecodingEnabled) {
                // Smile larger than smileDecodeMax is left undecoded and reaches the renderer
                // still starting with ":)", which is shown raw.
                if (toReduce.length <= smileDecodeMax) {
                    try {
                        // Decoding also applies to data that was inflated above, since byteString
                        // was refreshed. A deserialized byte array is kept as is, and any other
                        // value is re-serialized as JSON text.
                        if (byteString.startsWith(":)")) {
                            Object object = jsonSerializer.deserialize(toReduce, IJsonSerializer.Type.Smile, Object.class);
                            if (object instanceof byte[]) {
                                toReduce = (byte[]) object;
                            } else {
                                toReduce = jsonSerializer.serializeWith(object, IJsonSerializer.Type.Json);
                            }
                        }
                    } catch (Throwable s) {
                        logService.log(LogService.LOG_ERROR, "Error: " + s.getLocalizedMessage());
                    }
                }
            }
        }

        // Stays empty if there is nothing to keep or compression throws, and callers then store
        // nothing.
        byte[] compressed = new byte[0];

        if (toReduce.length > 0) {

            //remove leading and trailing spaces
            toReduce = new String(toReduce).trim().getBytes();

            // Example: limit 1024 and 5000 trimmed bytes give 1027 bytes, the first 1024 followed
            // by "...".
            if (toReduce.length > calculatedJsonLimit) {
                // truncate to the limit and append '...'
                toReduce = Arrays.copyOf(toReduce, calculatedJsonLimit + 3);
                toReduce[toReduce.length - 3] = ".".getBytes()[0];
                toReduce[toReduce.length - 2] = ".".getBytes()[0];
                toReduce[toReduce.length - 1] = ".".getBytes()[0];
            }

            try {
                compressed = jsonSerializer.compress(toReduce, IJsonSerializer.ECompression.GZIP);
                // Written into the payload so the renderer knows to inflate with GZIP.
                jsonContext.put("compress", IJsonSerializer.ECompression.GZIP);

            } catch (SerializationException s) {
                logService.log(LogService.LOG_ERROR, "Error: " + s.getLocalizedMessage());
            }
        }

        return compressed;
    }

    // Inflates at most maxBytes, so a large compressed body never expands fully in memory. Invalid
    // compressed data surfaces as an IOException, which reduceBytes catches.
    private static byte[] inflate(byte[] data, IJsonSerializer.ECompression compression, int maxBytes) throws IOException {
        InputStream in = new ByteArrayInputStream(data);
        in = compression == IJsonSerializer.ECompression.GZIP ? new GZIPInputStream(in) : new InflaterInputStream(in);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int remaining = maxBytes;
            int read;
            // Each read asks for no more than the bytes still allowed. Example: maxBytes 2049
            // reads 2049 bytes in one call and stops even if more remain.
            while (remaining > 0 && (read = in.read(buffer, 0, Math.min(buffer.length, remaining))) != -1) {
                out.write(buffer, 0, read);
                remaining -= read;
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    // Prefix matching after trimming accepts parameters, so "application/json; charset=UTF-8"
    // counts as JSON; null counts as wrong.
    boolean isWrongType(String mimeType) {
        if (mimeType == null) {
            return true;
        }

        mimeType = mimeType.trim();
        return !(mimeType.startsWith("application/json") || mimeType.startsWith("application/smile"));
    }

    // Maps are serialized to JSON text and encoded with the platform default charset. Other types
    // raise IllegalArgumentException, which the track methods log before giving up.
    private byte[] toBytes(Object data) throws SerializationException {
        if (data instanceof byte[]) return (byte[]) data;
        if (data instanceof Map) return jsonSerializer.serialize(data).getBytes();
        throw new IllegalArgumentException("Data cannot be converted to byte[]");
    }

    public IPlugin getPlugin() {
        return this;
    }

    public void init(IPluginPlatform platform) {
    }

    // The plugin has no UI settings, so the configuration element methods return null.
    public boolean isConfigurable() {
        return false;
    }

    public List getUxPluginConfigurationElements() {
        return null;
    }

    public List configure(Map configuredElements) {
        return null;
    }

    protected void bindJsonSerializer(IJsonSerializer jsonSerializer) {
        this.jsonSerializer = jsonSerializer;
    }

    // Same identity check as the other unbind methods: only the currently held service is cleared.
    protected void unbindJsonSerializer(IJsonSerializer serializer) {
        if (jsonSerializer == serializer) {
            jsonSerializer = null;
        }
    }

    protected void bindLogService(LogService logService) {
        this.logService = logService;
    }

    protected void unbindLogService(LogService service) {
        if (logService == service) {
            logService = null;
        }
    }

    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    protected void unbindConfiguration(IConfiguration configuration) {
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }

}
