package com.valbevan.fusionreactor.pages.commands;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.security.User;
import com.valbevan.fusionreactor.helpers.NotificationHelper;
import com.valbevan.fusionreactor.metrics.LocalMetricsFactory;
import com.valbevan.fusionreactor.metrics.MetricHistoricalValues;
import com.valbevan.fusionreactor.metrics.MetricPackage;
import com.valbevan.fusionreactor.metrics.Metrics;
import com.valbevan.fusionreactor.metrics.MetricsGenerationException;
import com.valbevan.fusionreactor.metrics.MetricsSerializer;
import com.valbevan.fusionreactor.nanohttpd.Response;
import com.valbevan.fusionreactor.notifications.INotification;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The "fService" command: the service an Enterprise Dashboard fetches this instance's data from (see
 * {@code RemoteMetricsFactory}). The caller authenticates with HTTP Basic authentication, "NoUser:" followed by the
 * Administrator password as the dashboard keeps it: its MD5 hash, scrambled with {@link FusionReactor#writelog(String)}.
 * <ul>
 * <li>"command=remoting&amp;subcommand=transfer&amp;data=metrics": the current metrics with their history, as the
 * transfer document (XML), or as JSON when the "json" parameter is given;</li>
 * <li>"command=notification&amp;nid=ID": the notification of that id, with its message, as a transfer document; "410
 * Gone" when there is no longer such a notification.</li>
 * </ul>
 */
public class ServiceCommand {

    private static final String MIME_XML = "text/xml;charset=UTF-8";
    private static final String MIME_JSON = "application/json;charset=UTF-8";
    private static final String MIME_TEXT = "text/plain;charset=UTF-8";

    private static final String STATUS_OK = "200 OK";
    private static final String STATUS_BAD_REQUEST = "400 Bad Request";
    private static final String STATUS_UNAUTHORIZED = "401 Unauthorized";
    private static final String STATUS_GONE = "410 Gone";
    private static final String STATUS_ERROR = "500 Internal Server Error";

    private final Properties headers;
    private final Properties params;
    private final OutputStream out;
    private final InetAddress remoteAddress;

    /**
     * @param headers       the request headers
     * @param params        the request parameters
     * @param out           the stream to the client
     * @param remoteAddress the address of the client
     */
    public ServiceCommand(Properties headers, Properties params, OutputStream out, InetAddress remoteAddress) {
        this.headers = headers;
        this.params = params;
        this.out = out;
        this.remoteAddress = remoteAddress;
    }

    /**
     * @return the text encoded for an HTTP Basic Authorization header (Base64 of its UTF-8 bytes)
     */
    public static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Answers the request.
     */
    public Response doService() {
        if (!isAuthorized()) {
            Response response = new Response(STATUS_UNAUTHORIZED, MIME_TEXT, "Unauthorized");
            response.addHeader("WWW-Authenticate", "Basic realm=\"FusionReactor\"");
            return response;
        }

        String command = params.getProperty("command", "");
        try {
            if (command.equals("remoting") && "transfer".equals(params.getProperty("subcommand"))
                    && "metrics".equals(params.getProperty("data"))) {
                return transferMetrics(params.containsKey("json"));
            }
            if (command.equals("notification")) {
                return notification(params.getProperty("nid"));
            }
        } catch (Exception e) {
            FusionReactor.log("fService: answering " + command + " for " + remoteAddress + " failed.", e);
            return new Response(STATUS_ERROR, MIME_TEXT, "The service failed: " + e);
        }
        return new Response(STATUS_BAD_REQUEST, MIME_TEXT, "Unknown service command: " + command);
    }

    /**
     * @return whether the Basic credentials carry the Administrator password hash, scrambled
     */
    private boolean isAuthorized() {
        String authorization = header("Authorization");
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            return false;
        }
        String credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        int colon = credentials.indexOf(':');
        if (colon < 0 || FusionReactor.userManager == null) {
            return false;
        }
        String hash = FusionReactor.writelog(credentials.substring(colon + 1));
        User administrator = FusionReactor.userManager.getUserForRole("Administrator");
        return administrator != null && !administrator.isDisabled() && administrator.getPasswordHash() != null
                && administrator.getPasswordHash().equalsIgnoreCase(hash);
    }

    private String header(String name) {
        for (Iterator<Object> i = headers.keySet().iterator(); i.hasNext(); ) {
            Object key = i.next();
            if (name.equalsIgnoreCase(String.valueOf(key))) {
                return headers.getProperty(String.valueOf(key));
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private Response transferMetrics(boolean json) throws MetricsGenerationException, ParserConfigurationException, TransformerException {
        MetricPackage metricPackage = LocalMetricsFactory.getInstance().generateWithHistory(true);
        Metrics metrics = metricPackage.getMetrics();
        MetricHistoricalValues history = metricPackage.getMetricHistoricalValues();

        if (json) {
            Map<String, Object> document = new LinkedHashMap<String, Object>();
            Object metricsJson = SerializeJson.deSerialize(String.valueOf(SerializeJson.serialize(metrics.toJsonObjectForm())));
            if (metricsJson instanceof Map) {
                document.putAll((Map<String, Object>) metricsJson);
            }
            document.put("graphValues", history.getAsMap());
            return new Response(STATUS_OK, MIME_JSON, SerializeJson.serialize(document).toString());
        }

        // a copy: the metrics keep their document cached
        Document document = (Document) metrics.toSerializedForm().cloneNode(true);
        Document historyDocument = history.serializeAsDocument();
        if (historyDocument != null) {
            // the history's elements go beside the metrics, under the one transfer root
            NodeList children = historyDocument.getDocumentElement().getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                document.getDocumentElement().appendChild(document.importNode(child, true));
            }
        }
        return new Response(STATUS_OK, MIME_XML, toText(document));
    }

    private Response notification(String nid) throws ParserConfigurationException, TransformerException {
        if (nid == null || nid.length() == 0) {
            return new Response(STATUS_BAD_REQUEST, MIME_TEXT, "The notification id (nid) must be given.");
        }
        INotification notification = NotificationHelper.getNotificationManager().findById(nid);
        if (notification == null) {
            return new Response(STATUS_GONE, MIME_TEXT, "The notification " + nid + " is no longer available.");
        }

        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = document.createElement(MetricsSerializer.DOCUMENT_ROOT);
        root.setAttribute("createdByRevision", FusionReactor.getVersionString());
        root.setAttribute("createdAt", String.valueOf(System.currentTimeMillis()));
        document.appendChild(root);
        root.appendChild(MetricsSerializer.appendNotifications(new INotification[]{notification}, document, true, false));
        return new Response(STATUS_OK, MIME_XML, toText(document));
    }

    private static String toText(Document document) throws TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        StringWriter text = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(text));
        return text.toString();
    }
}
