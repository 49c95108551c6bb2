/*
 * A small working replacement for the AWS CloudWatch endpoint (monitoring.<region>.amazonaws.com) that the
 * CloudWatch plugin puts metric data to, which no served package provides. Not packed into the agent jar.
 */
package stubs.cloudwatch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import stubs.cloud.ConnectProxy;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The CloudWatch query API (form-encoded POST, or GET with the parameters in the query string) over HTTPS on
 * the loopback address, reached the way the program reaches AWS through its HTTP proxy setting: a CONNECT
 * proxy on a free loopback port tunnels each connection to the HTTPS server, whose certificate (made with the
 * JDK's keytool) names the requested host.
 * <p>
 * Each request's AWS Signature Version 4 is recomputed from the request with the secret of its access key; a
 * request that is unsigned, signed for an unknown key or signed wrongly is answered with 403
 * (SignatureDoesNotMatch) and not kept. A signed PutMetricData is decoded into its namespace and metric data
 * and kept for the caller to read.
 */
public class CloudWatchReceiver implements AutoCloseable {

    /** The keystore's password (the keystore doubles as the client's trust store). */
    public static final String STORE_PASSWORD = "cloudwatch";

    /** One metric datum of a PutMetricData request. */
    public static final class Datum {
        public final String namespace;
        public final String metricName;
        public final String unit;
        public final double value;
        /** Dimension names to values, in the order they were sent. */
        public final Map<String, String> dimensions;

        Datum(String namespace, String metricName, String unit, double value, Map<String, String> dimensions) {
            this.namespace = namespace;
            this.metricName = metricName;
            this.unit = unit;
            this.value = value;
            this.dimensions = dimensions;
        }

        @Override
        public String toString() {
            return namespace + "/" + metricName + "=" + value + " " + unit + " " + dimensions;
        }
    }

    private final Map<String, String> secrets;
    private final File keyStore;
    private final HttpsServer https;
    private final ConnectProxy proxy;
    private final List<Datum> data = Collections.synchronizedList(new ArrayList<Datum>());
    private final List<String> refused = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Starts the receiver.
     *
     * @param host the endpoint host its certificate names, e.g. "monitoring.us-east-1.amazonaws.com"
     * @param secrets access key ids to their secret access keys
     * @param folder a folder for the keystore (written there as cloudwatch.p12)
     */
    public CloudWatchReceiver(String host, Map<String, String> secrets, File folder) throws Exception {
        this.secrets = new LinkedHashMap<String, String>(secrets);
        this.keyStore = new File(folder, "cloudwatch.p12");
        keyStore.delete();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "cloudwatch", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=" + host,
                "-ext", "SAN=dns:" + host, "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
                "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD).redirectErrorStream(true).start();
        String output = read(keytool.getInputStream());
        if (!keytool.waitFor(60, TimeUnit.SECONDS) || keytool.exitValue() != 0) {
            keytool.destroyForcibly();
            throw new IOException("keytool failed: " + output);
        }

        KeyStore store = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(keyStore);
        try {
            store.load(in, STORE_PASSWORD.toCharArray());
        } finally {
            in.close();
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, STORE_PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        InetAddress loopback = InetAddress.getLoopbackAddress();
        https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this::handle);
        https.start();

        proxy = new ConnectProxy(null, null).routeTo(https.getAddress()).start();
    }

    /** @return the port of the CONNECT proxy, for the program's proxy setting */
    public int getProxyPort() {
        return proxy.getPort();
    }

    /** @return the keystore holding the certificate, for a client's trust store (PKCS12, {@link #STORE_PASSWORD}) */
    public File getKeyStore() {
        return keyStore;
    }

    /** @return the metric data received in signed PutMetricData requests, in the order received */
    public List<Datum> getData() {
        synchronized (data) {
            return new ArrayList<Datum>(data);
        }
    }

    /** @return why each refused request was refused */
    public List<String> getRefused() {
        synchronized (refused) {
            return new ArrayList<String>(refused);
        }
    }

    /** @return the host:port of each CONNECT the proxy tunnelled */
    public List<String> getTunnels() {
        List<String> tunnels = new ArrayList<String>();
        for (ConnectProxy.Request request : proxy.getRequests()) {
            if ("CONNECT".equals(request.method)) {
                tunnels.add(request.target);
            }
        }
        return tunnels;
    }

    @Override
    public void close() throws IOException {
        proxy.close();
        https.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readBytes(exchange.getRequestBody());
            String problem = checkSignature(exchange, body);
            if (problem != null) {
                refused.add(problem);
                answer(exchange, 403, "<ErrorResponse><Error><Type>Sender</Type><Code>SignatureDoesNotMatch</Code><Message>"
                        + problem + "</Message></Error></ErrorResponse>");
                return;
            }
            Map<String, String> parameters = new TreeMap<String, String>();
            decodeForm(exchange.getRequestURI().getRawQuery(), parameters);
            decodeForm(new String(body, StandardCharsets.UTF_8), parameters);
            if (!"PutMetricData".equals(parameters.get("Action"))) {
                answer(exchange, 400, "<ErrorResponse><Error><Code>InvalidAction</Code></Error></ErrorResponse>");
                return;
            }
            data.addAll(metricData(parameters));
            answer(exchange, 200, "<PutMetricDataResponse xmlns=\"http://monitoring.amazonaws.com/doc/2010-08-01/\">"
                    + "<ResponseMetadata><RequestId>" + data.size() + "</RequestId></ResponseMetadata></PutMetricDataResponse>");
        } catch (RuntimeException e) {
            answer(exchange, 400, "<ErrorResponse><Error><Code>MalformedInput</Code><Message>" + e + "</Message></Error></ErrorResponse>");
        }
    }

    /** The metric data of a PutMetricData request's parameters (MetricData.member.N.*). */
    private static List<Datum> metricData(Map<String, String> parameters) {
        String namespace = parameters.get("Namespace");
        List<Datum> result = new ArrayList<Datum>();
        for (int n = 1; parameters.containsKey("MetricData.member." + n + ".MetricName"); n++) {
            String prefix = "MetricData.member." + n + ".";
            Map<String, String> dimensions = new LinkedHashMap<String, String>();
            for (int d = 1; parameters.containsKey(prefix + "Dimensions.member." + d + ".Name"); d++) {
                dimensions.put(parameters.get(prefix + "Dimensions.member." + d + ".Name"),
                        parameters.get(prefix + "Dimensions.member." + d + ".Value"));
            }
            result.add(new Datum(namespace, parameters.get(prefix + "MetricName"), parameters.get(prefix + "Unit"),
                    Double.parseDouble(parameters.get(prefix + "Value")), dimensions));
        }
        return result;
    }

    /**
     * Recomputes the request's AWS Signature Version 4 from its method, path, query, signed headers and body.
     *
     * @return null when it matches, else why not
     */
    private String checkSignature(HttpExchange exchange, byte[] body) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("AWS4-HMAC-SHA256 ")) {
            return "no AWS4-HMAC-SHA256 authorization";
        }
        Map<String, String> fields = new TreeMap<String, String>();
        for (String field : authorization.substring("AWS4-HMAC-SHA256 ".length()).split(",")) {
            int eq = field.indexOf('=');
            if (eq > 0) {
                fields.put(field.substring(0, eq).trim(), field.substring(eq + 1).trim());
            }
        }
        String credential = fields.get("Credential");
        String signedHeaders = fields.get("SignedHeaders");
        String signature = fields.get("Signature");
        if (credential == null || signedHeaders == null || signature == null) {
            return "incomplete authorization: " + authorization;
        }
        String[] scope = credential.split("/");
        if (scope.length != 5 || !"aws4_request".equals(scope[4])) {
            return "bad credential scope: " + credential;
        }
        String secret = secrets.get(scope[0]);
        if (secret == null) {
            return "unknown access key " + scope[0];
        }
        String amzDate = exchange.getRequestHeaders().getFirst("X-Amz-Date");
        if (amzDate == null || !amzDate.startsWith(scope[1])) {
            return "X-Amz-Date " + amzDate + " is not of the credential's date " + scope[1];
        }
        if (!signedHeaders.contains("host")) {
            return "the host header is not signed";
        }

        StringBuilder canonical = new StringBuilder();
        canonical.append(exchange.getRequestMethod()).append('\n');
        String path = exchange.getRequestURI().getRawPath();
        canonical.append(path == null || path.isEmpty() ? "/" : path).append('\n');
        canonical.append(canonicalQuery(exchange.getRequestURI().getRawQuery())).append('\n');
        for (String header : signedHeaders.split(";")) {
            List<String> values = exchange.getRequestHeaders().get(header);
            if (values == null) {
                return "signed header " + header + " is missing";
            }
            StringBuilder joined = new StringBuilder();
            for (String value : values) {
                joined.append(joined.length() == 0 ? "" : ",").append(value.trim().replaceAll(" +", " "));
            }
            canonical.append(header).append(':').append(joined).append('\n');
        }
        canonical.append('\n').append(signedHeaders).append('\n').append(hex(sha256(body)));

        String stringToSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope[1] + "/" + scope[2] + "/" + scope[3]
                + "/aws4_request\n" + hex(sha256(canonical.toString().getBytes(StandardCharsets.UTF_8)));
        byte[] key = hmac(("AWS4" + secret).getBytes(StandardCharsets.UTF_8), scope[1]);
        key = hmac(key, scope[2]);
        key = hmac(key, scope[3]);
        key = hmac(key, "aws4_request");
        String expected = hex(hmac(key, stringToSign));
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII), signature.getBytes(StandardCharsets.US_ASCII))) {
            return "The request signature we calculated does not match the signature you provided";
        }
        return null;
    }

    /** The query's parameters, sorted by name, each percent-encoded as AWS does (space as %20). */
    private static String canonicalQuery(String rawQuery) {
        if (rawQuery == null || rawQuery.isEmpty()) {
            return "";
        }
        Map<String, String> sorted = new TreeMap<String, String>();
        decodeForm(rawQuery, sorted);
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> parameter : sorted.entrySet()) {
            query.append(query.length() == 0 ? "" : "&").append(awsEncode(parameter.getKey())).append('=')
                    .append(awsEncode(parameter.getValue()));
        }
        return query.toString();
    }

    private static String awsEncode(String text) {
        StringBuilder encoded = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' || c == '~') {
                encoded.append(c);
            } else {
                encoded.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xf, 16)))
                        .append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
            }
        }
        return encoded.toString();
    }

    private static void decodeForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        try {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                into.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }

    private static void answer(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String read(InputStream in) throws IOException {
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }
}
