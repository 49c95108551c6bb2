package com.valbevan.fusionreactor.fac;

import com.valbevan.fusionreactor.fac.rest.RestProcessor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Finds out what answers at a FusionAnalytics Connector URL by sending it the REST "hello"
 * command. The greeting starts with {@link RestProcessor#HELLO_FRAM} for a FusionReactor REST
 * (FRAM) interface or {@link RestProcessor#HELLO_FADC} for a FusionAnalytics DataCollector.
 */
public class FACDetector {

    private static final int TIMEOUT = 15000;

    private final URL url;

    /**
     * @param url the target, with any credentials in its authority
     */
    public FACDetector(URL url) {
        this.url = url;
    }

    /**
     * Contacts the URL; this makes a network call every time.
     */
    public DetectionResult detect() {
        if (url == null) {
            return new DetectionResult(DetectionResult.TYPE_UNKNOWN, null, new IOException("No URL given."));
        }
        HttpURLConnection connection = null;
        try {
            connection = RestProcessor.openConnection(url, RestProcessor.CMD_HELLO, TIMEOUT);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                return new DetectionResult(DetectionResult.TYPE_UNKNOWN, null,
                        new IOException("The server answered " + status + " " + connection.getResponseMessage()));
            }
            String hello = read(connection.getInputStream()).trim();
            int type = DetectionResult.TYPE_UNKNOWN;
            if (hello.startsWith(RestProcessor.HELLO_FRAM)) {
                type = DetectionResult.TYPE_FRAM;
            } else if (hello.startsWith(RestProcessor.HELLO_FADC)) {
                type = DetectionResult.TYPE_FADC;
            }
            return new DetectionResult(type, hello, null);
        } catch (IOException e) {
            return new DetectionResult(DetectionResult.TYPE_UNKNOWN, null, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // A greeting is short; anything past 64K is not one.
            while ((n = in.read(buf)) > 0 && out.size() < 65536) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
    }
}
