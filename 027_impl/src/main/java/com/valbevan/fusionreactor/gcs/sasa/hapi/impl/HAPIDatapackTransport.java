package com.valbevan.fusionreactor.gcs.sasa.hapi.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;
import com.valbevan.fusionreactor.capi.http.HttpException;
import com.valbevan.fusionreactor.capi.http.IHttpFetcherService;
import com.valbevan.fusionreactor.capi.http.IHttpRequestBuilder;
import com.valbevan.fusionreactor.capi.http.IHttpResponse;
import com.valbevan.fusionreactor.gcs.client.api.IDatapackTransport;
import com.valbevan.fusionreactor.gcs.client.api.transport.manager.DTMQueueEntry;
import com.valbevan.fusionreactor.gcs.client.api.transport.manager.IDatapackTransportLogManager;
import com.valbevan.fusionreactor.gcs.client.api.transport.manager.IDatapackTransportManager;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.osgi.configuration.ILicenseAccess;
import com.valbevan.fusionreactor.plugin.toolkit.http.ZLibCompressor;
import com.valbevan.fusionreactor.plugin.toolkit.osgi.log.LogTools;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.json.simple.JSONObject;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

/**
 * OSGi component that serializes datapacks as zlib-compressed Smile and POSTs them to the HAPI
 * ingest endpoint; it registers itself as an IDatapackTransport only when activation gets past the
 * inhibit check and URL parsing.
 */
@Component(immediate = true)
public class HAPIDatapackTransport implements IDatapackTransport {
    public static final String CONFIGURATION_NOT_AVAILABLE = "{Configuration not available.}";
    private ComponentContext context;
    private LogService log;
    private URL address;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IConfiguration iConfiguration;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IHttpFetcherService httpFetcherService;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected ILicenseAccess licenseAccessor;

    ServiceRegistration<IDatapackTransport> registration;


    protected void activate(ComponentContext context) throws Exception {
        this.context = context;
        log = LogTools.getLog(context.getBundleContext(), IConstants.LOG_PREFIX);

        // Boolean.getBoolean already yields false for an absent property, so the transport stays
        // active unless the property is set to "true"; on inhibit no service is registered and
        // address stays null.
        if (System.getProperty(IConstants.CONFIG_HAPI_INHIBIT) != null && Boolean.getBoolean(IConstants.CONFIG_HAPI_INHIBIT)) {
            log.log(LogService.LOG_INFO, "FusionReactor Cloud - HAPI Connector: Unavailable due to manual inhibit flag.");
            return;
        }

        // Deterine the host based on system properties, first looking for a full 'hapi address', and if that isn't here,
        // use the FR Cloud address, if that is available.
        String configuredAddress = System.getProperty(IConstants.CONFIG_HAPI_ADDRESS, System.getProperty("fr.cloud.endpoint", IConstants.DEFAULT_HAPI_ADDRESS));

        // Remove any trailing slashes from the floating address because we need to manually specify the API version and ingest director
        while (configuredAddress.endsWith("/")) {
            configuredAddress = configuredAddress.substring(0, configuredAddress.length() - 1);
        }
        configuredAddress += IConstants.DEFAULT_HAPI_STEM;

        try {
            address = new URL(configuredAddress);
            log.log(LogService.LOG_INFO, "HAPI transport target: " + address);
        } catch (MalformedURLException e) {
            // address is still null here, so this message logs "null" rather than the rejected
            // string; rethrowing makes activation fail so no service is registered.
            log.log(LogService.LOG_ERROR, "URL for HAPI cluster could not be parsed: " + address, e);
            throw new Exception(e);
        }

        // Register this as a known datapack transport
        registration = context.getBundleContext().registerService(IDatapackTransport.class, this, null);

        log.log(LogService.LOG_DEBUG, "Activating.  HAPI cluster address is " + address);
    }


    protected void deactivate(ComponentContext context) {
        // registration is null when activation returned early on the inhibit flag.
        if (registration != null) {
            registration.unregister();
        }
        log.log(LogService.LOG_DEBUG, "Deactivating");
    }


    @Override
    public String getEndpoint() {
        // Throws NullPointerException if activation returned on the inhibit flag, since address
        // was never set.
        return address.toString();
    }


    @Override
    public int getPriority() {
        return IConstants.DP_TRANSPORT_PRIO;
    }


    @Override
    public String getName() {
        return IConstants.DP_TRANSPORT_NAME;
    }


    /**
     * Serializes the datapack as Smile, compresses it and posts it to HAPI.
     *
     * @param dpm              The queue entry for the datapack
     * @param transportManager The transport manager for this datapack
     * @param queueSize        The number of entries currently in the Async queue
     * @return A handling result
     */
    @Override
    public IDatapackTransport.IHandlingResult handle(DTMQueueEntry dpm, IDatapackTransportManager transportManager, int queueSize) {
        log.log(LogService.LOG_DEBUG, "Transporting datapack: " + dpm.getDatapackMessage().getIrmid() + " to " + address);

        // The datapack message writes its own fields into this map, which is then encoded with
        // Jackson's Smile binary format rather than text JSON.
        JSONObject jsonObject = new JSONObject();
        dpm.getDatapackMessage().toJson(jsonObject);

        ObjectMapper mapper = new ObjectMapper(new SmileFactory());
        byte[] json = null;
        try {
            json = mapper.writeValueAsBytes(jsonObject);

            // Debug aid: when the property is "true", a pretty-printed text JSON copy goes to
            // stdout in addition to the Smile payload actually sent.
            if (System.getProperty("fr.gcs.log.json.stdout") != null && Boolean.getBoolean("fr.gcs.log.json.stdout")) {
                ObjectMapper stdoutMapper = new ObjectMapper();
                System.out.println(stdoutMapper.writerWithDefaultPrettyPrinter().writeValueAsString(jsonObject));
            }
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            // Serialization failures use the continue state, not purge, so the entry is left for
            // the manager to handle again.
            DefaultHandlingResult hr = new DefaultHandlingResult(IDatapackTransport.IHandlingResult.EState.TRANSPORT_FAILED_CONTINUE, "{Failed during JSON serialization, " + e.getMessage() + "}", dpm, -1, this);
            hr.setException(e);
            return hr;
        }

        IHandlingResult res = null;

        // Ok, we have our JSON, now it's time to compress it.
        byte[] body = ZLibCompressor.compress(json);

        // We need to set that as an 'indeterminate' state, otherwise we end up in a jam.  This allows the buffer to drain till we can get a response.
        String sizes = String.format("{smile=%d, compressed=%d, ratio=%.2f}", json.length, body.length, 1.0f / ((float) json.length / body.length));
        // Reported before the blocking POST so the manager sees this entry as in flight rather
        // than stuck; the ratio is compressed over uncompressed size, e.g. 1000 Smile bytes
        // compressed to 250 gives 0.25.
        transportManager.reportAsyncState(this, new DefaultHandlingResult(IHandlingResult.EState.INDETERMINATE, sizes, dpm, -1, this), IDatapackTransportLogManager.ELogEntryType.INDETERMINATE);

        try {
            res = attemptTransport(body, address.toURI(), dpm, queueSize);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            DefaultHandlingResult hr = new DefaultHandlingResult(IDatapackTransport.IHandlingResult.EState.TRANSPORT_FAILED_CONTINUE, "{Failed parsing address URL, " + e.getMessage() + "}", dpm, -1, this);
            hr.setException(e);
            return hr;
        }

        return res;
    }


    /**
     * Attempt to transport the payload to HAPI.
     *
     * @param json      The compressed payload
     * @param address   The address of the HAPI node we want to use
     * @param dpm       The Datapack queue entry
     * @param queueSize The size of the internal queue
     * @return A handling result
     */
    private synchronized IHandlingResult attemptTransport(byte[] json, URI address, DTMQueueEntry dpm, int queueSize) {
        // Fields are copied to locals first because the unbind methods can null them concurrently;
        // the null check then applies to the values actually used.
        IConfiguration configuration = this.iConfiguration;
        IHttpFetcherService fetcherService = this.httpFetcherService;

        // Ensure we have a functional configuration and http fetcher.
        if (configuration == null || fetcherService == null) {
            return new DefaultHandlingResult(IHandlingResult.EState.TRANSPORT_FAILED_CONTINUE, CONFIGURATION_NOT_AVAILABLE, dpm, -1, this);
        }

        IHttpRequestBuilder builder;
        try {
            builder = fetcherService.builder(address.toURL());
            if (configuration.getBooleanValueOrDefault("fr.http.proxy.enabled", false)) {
                builder.enableProxy();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return new DefaultHandlingResult(IHandlingResult.EState.TRANSPORT_FAILED_CONTINUE, "Couldn't convert HAPI address to URL (" + address.toString() + ")", dpm, -1, this);
        }

        // The configuration reports -1 when the start time is unknown, and -1 is sent as the
        // uptime header in that case.
        long serverStartTime = configuration.getLongValueOrDefault("server.start.time", -1);
        long uptime;
        if (serverStartTime == -1) {
            uptime = -1; // server start time not currently known.
        } else {
            uptime = System.currentTimeMillis() - serverStartTime;
        }

        // Add some headers to the request, so that the receiver can 'see' some uptime stats etc.
        builder
                .withMethod(IHttpRequestBuilder.Method.POST)
                .withCompression()
                .withHeader("X-FR-LicenseKey", licenseAccessor.getLicenseKey())
                .withHeader("X-FR-Uptime", String.valueOf(uptime))
                .withHeader("X-FR-DP-ID", String.valueOf(dpm.getDatapackMessage().getIrmid()))
                .withHeader("X-FR-DP-TS", String.valueOf(dpm.getDatapack().getTimestamp().getTime()))
                .withHeader("X-FR-Q-Size", String.valueOf(queueSize))
                .withEntity(json)
                .withContentType("application/smile")
                .withEncoding("zlib");

        IHttpResponse response;
        try {
            // Attempt to execute the POST request.  Fail, if this fails
            log.log(LogService.LOG_DEBUG, "Posting ");
            // Any HttpException counts as a connection failure and keeps the datapack queued; only
            // a status code from a completed request reaches the switch below.
            response = fetcherService.execute(builder.build());
        } catch (HttpException e) {
            DefaultHandlingResult hr = new DefaultHandlingResult(IHandlingResult.EState.TRANSPORT_FAILED_CONTINUE, "Failed to connect to HAPI (" + e.getMessage() + ")", dpm, -1, this);
            hr.setException(e);
            return hr;
        }

        int statusCode = response.statusCode();
        List<String> responseHeaders = response.header("Retry-After");

        // Extracts the Retry-After header
        long embargoTime = -1;
        // Only the first Retry-After value is used; with none, the embargo stays -1.
        if (responseHeaders != null && responseHeaders.size() > 0) {
            String header = responseHeaders.get(0);
            embargoTime = getEmbargoTime(header);
        }

        DefaultHandlingResult handlingResult;
        switch (statusCode) {
            // Only an exact 200 purges the datapack; every other status, including other 2xx
            // codes, keeps it with the continue state.
            case 200:
                handlingResult = new DefaultHandlingResult(IHandlingResult.EState.TRANSPORT_HANDLED_PURGE);
                break;
            default:
                handlingResult = new DefaultHandlingResult(IHandlingResult.EState.TRANSPORT_FAILED_CONTINUE);
                break;
        }

        // Use it to set the embargo
        handlingResult.setEmbargoTime(embargoTime);
        // The receipt records status, state and embargo so each datapack attempt leaves a log
        // marker.
        handlingResult.setReceipt(generateReceiptString(handlingResult.getState(), dpm, statusCode, embargoTime));
        handlingResult.setEntry(dpm);
        handlingResult.setTransport(this);

        log.log(LogService.LOG_DEBUG, "Posted: " + handlingResult.toString());

        return handlingResult;
    }


    /**
     * Parses the value returned by the Retry-After header of a response.
     * <p>
     * In the case of a failed parse (by both DateFormat, and Long.parseLong), -1 is returned.
     *
     * @param header - The header string
     * @return The calculated embargo time (in seconds)
     */
    public static long getEmbargoTime(String header) {
        if (header == null) {
            return -1;
        }

        // Parse http date format, eg "Wed, 21 Oct 2015 07:28:00 GMT"
        SimpleDateFormat httpDateFormatter = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        httpDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            Date d = httpDateFormatter.parse(header);
            // An HTTP date becomes whole seconds from now, e.g. a date 90.5 s ahead gives 90; a
            // past date gives a negative value.
            long difference = (d.getTime() - System.currentTimeMillis()) / 1000l;

            return adjustEmbargoTime(difference);
        } catch (ParseException e) {


            // Retry-After may also be a plain count of delay seconds, so a numeric parse is tried
            // next.
            try {
                // If that failed, try parsing as an integer, as this indicates a delay in seconds
                long time = Long.parseLong(header);
                return adjustEmbargoTime(time);
            } catch (NumberFormatException e1) {
                System.err.println("FusionReactor > Datapack Transport:  Couldn't parse (as HTTP date or Integer) return from FR Cloud Ingest. '" + e1.getMessage() + "'");
            }
        }

        // Reached only when neither format parses.
        return -1;
    }

    public static long adjustEmbargoTime(long time) {
        // Values of -1 and above pass unchanged, with 0 meaning no embargo; anything below -1,
        // such as a date already in the past, collapses to -1.
        if (time >= -1) {
            // If the resulting calculation is 0 (no embargo by default), OR, an embargo time, then use that.
            return time;
        }

        return -1;
    }


    /**
     * Generate a receipt to act as a log marker for success, failure information for this particular datapack
     */
    private String generateReceiptString(IHandlingResult.EState state, DTMQueueEntry dpm, int statusCode, long embargoTime) {
        return "{status=" + statusCode + ", handlingState=" + state.toString() + ", embargoTime=" + embargoTime + "}";
    }


    protected void bindIConfiguration(IConfiguration iConfiguration) {
        this.iConfiguration = iConfiguration;
    }


    protected void unbindIConfiguration(IConfiguration iConfiguration) {
        // Clears the field only if the instance being unbound is the one currently held, so
        // unbinding an old instance after a newer bind keeps the newer one.
        if (this.iConfiguration == iConfiguration) {
            this.iConfiguration = null;
        }
    }


    protected void bindHttpFetcherService(IHttpFetcherService httpFetcherService) {
        this.httpFetcherService = httpFetcherService;
    }


    protected void unbindHttpFetcherService(IHttpFetcherService httpFetcherService) {
        if (this.httpFetcherService == httpFetcherService) {
            this.httpFetcherService = null;
        }
    }


    protected void bindLicenseAccessor(ILicenseAccess licenseAccessor) {
        this.licenseAccessor = licenseAccessor;
    }


    protected void unbindLicenseAccessor(ILicenseAccess licenseAccessor) {
        if (this.licenseAccessor == licenseAccessor) {
            this.licenseAccessor = null;
        }
    }
}
