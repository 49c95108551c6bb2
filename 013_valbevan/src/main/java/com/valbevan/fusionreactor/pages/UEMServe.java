package com.valbevan.fusionreactor.pages;

import com.valbevan.fusionreactor.http.HTTP;
import com.valbevan.fusionreactor.http.Response;

import java.io.InputStream;
import java.util.Date;

/**
 * Serves the User Experience Monitoring script, the JavaScript that monitored pages load from the "UEMJS" address
 * (e.g. "/fusionreactor/UEMJS.cfm"). The script is the resource {@link #SCRIPT_RESOURCE} of the core bundle.
 */
public final class UEMServe {

    /**
     * The path of the script within the core bundle.
     */
    public static final String SCRIPT_RESOURCE = "/uem/uem.js";

    private static final String MIME_JAVASCRIPT = "application/javascript";

    private UEMServe() {
    }

    /**
     * @return the script, cached by the browser for one minute, or "404 Not Found" when the bundle holds none
     */
    public static Response response() {
        InputStream script = UEMServe.class.getResourceAsStream(SCRIPT_RESOURCE);
        if (script == null) {
            return new Response(HTTP.HTTP_NOTFOUND, HTTP.MIME_PLAINTEXT, "The User Experience Monitoring script is not available.");
        }
        Response response = new Response(HTTP.HTTP_OK, MIME_JAVASCRIPT, script);
        response.addHeader("Last-Modified", HTTP.getStartTime());
        response.addHeader("Expires", HTTP.dateFormat(new Date(System.currentTimeMillis() + 1000 * 60)));
        response.addHeader("Cache-Control", "private");
        return response;
    }
}
