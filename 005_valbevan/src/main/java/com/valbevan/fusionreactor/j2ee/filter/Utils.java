/*
 * Static helpers for the filter code: checks on incoming request headers, a check of the
 * container's request class, logging through the FRAPI instance, and writers that put diagnostics
 * on standard error or into the response. The class keeps no state, so the methods can be called
 * in any order.
 */
package com.valbevan.fusionreactor.j2ee.filter;

import com.valbevan.fusionreactor.api.FRAPI;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Utils {

    /**
     * The check is a case-insensitive substring test on Accept-Encoding, so "deflate, GZIP" gives
     * true. A missing header gives false rather than throwing.
     */
    public static boolean acceptsGzipResponse(HttpServletRequest req) {
        // Get the requester's accepted encodings
        String encodingsIn = req.getHeader("Accept-Encoding");

        // Can the requester accept GZIP?  If not, exit
        return encodingsIn != null && encodingsIn.toLowerCase().indexOf("gzip") > -1;
    }

    /**
     * Looks at the implementation class of the request object rather than any header, so the
     * result depends only on which container created the request.
     */
    static boolean detectJRun(HttpServletRequest req) {
        return req.getClass().getName().indexOf("jrun.servlet") > -1;
    }

    /**
     * As with the other header checks, a missing Content-Type gives false. The match is a
     * lowercase substring, so parameters after the type do not stop it.
     */
    public static boolean isAMFRequest(HttpServletRequest request) {
        String contentType = request.getHeader("Content-Type");
        if (contentType != null && contentType.toLowerCase().indexOf("application/x-amf") > -1) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isGzipRequest(HttpServletRequest request) {
        String gzipFlag = request.getHeader("Content-Encoding");
        if (gzipFlag != null && gzipFlag.toLowerCase().indexOf("gzip") > -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Messages go to the "reactor" log only once FRAPI exists and reports itself initialized;
     * before that they are dropped without error.
     */
    public static void log(String message) {
        FRAPI frapi = FRAPI.getInstance();
        if (frapi != null && frapi.isInitialized()) {
            frapi.log("reactor", message);
        }
    }

    /**
     * Puts the throwable's toString before the message, for example "java.io.IOException: closed :
     * write failed".
     */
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
     * Writes a fixed banner and the throwable's stack trace to standard error rather than to any
     * log.
     */
    private static void logEmergencyStop(Throwable th) {
        System.err.println("---------------------------------------------------------------------------------------");
        System.err.println("FusionReactor - Abnormal Halt");
        System.err.println("---------------------------------------------------------------------------------------");
        System.err.println("FusionReactor is halting on init.  This means it could not initialize correctly, and is");
        System.err.println("attempting to shut down to protect your J2EE application, which should continue to run.\n");
        System.err.println("The following trace(s) are for diagnostic purposes.\n");
        th.printStackTrace(System.err);
        System.err.println("---------------------------------------------------------------------------------------");
    }

    /**
     * Writes a bare HTML 500 heading with the exception's stack trace inside a pre block. It tries
     * the writer first and wraps the raw output stream only if getWriter throws IOException. An
     * IOException on that second path is only printed to standard error. The final flush is what
     * pushes the buffered text out, since nothing here closes the writer.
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
