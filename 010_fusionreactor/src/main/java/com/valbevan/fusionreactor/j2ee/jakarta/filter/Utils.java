package com.valbevan.fusionreactor.j2ee.jakarta.filter;

import com.valbevan.fusionreactor.api.FRAPI;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Static helpers for the jakarta servlet filter: header tests on requests, logging through FRAPI,
 * and a fallback error page.
 */
public class Utils {

    public static boolean acceptsGzipResponse(HttpServletRequest req) {
        // Get the requester's accepted encodings
        String encodingsIn = req.getHeader("Accept-Encoding");

        // Can the requester accept GZIP?  If not, exit
        return encodingsIn != null && encodingsIn.toLowerCase().indexOf("gzip") > -1;
    }

    /**
     * Matches on the runtime class name of the request, so a wrapped request whose class lies
     * outside jrun.servlet is not detected.
     */
    static boolean detectJRun(HttpServletRequest req) {
        return req.getClass().getName().indexOf("jrun.servlet") > -1;
    }

    /**
     * Messages are dropped silently until FRAPI exists and is initialized, so logging is harmless
     * during startup.
     */
    public static void log(String message) {
        FRAPI frapi = FRAPI.getInstance();
        if (frapi != null && frapi.isInitialized()) {
            frapi.log("reactor", message);
        }
    }

    public static void log(String message, Throwable exception) {
        FRAPI frapi = FRAPI.getInstance();
        if (frapi != null && frapi.isInitialized()) {
            frapi.log("reactor", exception.toString() + " : " + message);
        }
    }

    public static void log(Throwable exception) {
        FRAPI frapi = FRAPI.getInstance();
        if (frapi != null && frapi.isInitialized()) {
            frapi.log("reactor", exception.toString());
        }
    }

    /**
     * Writes a 500 page holding the stack trace, trying getWriter first and falling back to the
     * raw output stream when it throws IOException.
     */
    static void simulateJRunStackDump(HttpServletRequest freq, Exception e, HttpServletResponse resp) {

        PrintWriter w = null;

        boolean ownwriter = true;
        try {
            w = resp.getWriter();
        } catch (IOException ioe) {
            ownwriter = false;
        }
        try {
            if (!ownwriter) {
                w = new PrintWriter(resp.getOutputStream());
            }
            w.println("<h1>500</h1>");
            w.println("<pre>");
            e.printStackTrace(w);
            w.println("</pre>");
            w.flush();
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
    }

}
