package com.valbevan.fusionreactor.fac;

import com.valbevan.fusionreactor.URLUtils;
import com.valbevan.fusionreactor.fac.processor.framd.FRAMDescriptor;
import com.valbevan.fusionreactor.fac.processor.framd.FRAMDescriptor_Old;
import com.valbevan.fusionreactor.fac.processor.framd.IFRAMDescriptor;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;

/**
 * Utils to test the URL targets
 */
public class TargetUtils {

    // The FRAM descriptor to use
    private IFRAMDescriptor descriptor;

    /**
     * Constructor to take in an IFRAMDescriptor
     *
     * @param aDesc
     */
    public TargetUtils(IFRAMDescriptor aDesc) {
        // All target-id lookups go through this descriptor.
        this.descriptor = aDesc;
    }

    /**
     * Constructor to take in a File
     *
     * @param aDesc
     */
    public TargetUtils(File aDesc) {
        // This builds a separate descriptor from the given file instead of using the shared
        // instance.
        this.descriptor = new FRAMDescriptor_Old(aDesc);
    }

    /**
     * Constructor to use the enabled FRAM descriptor
     *
     */
    public TargetUtils() {
        this.descriptor = FRAMDescriptor.instance();
    }

    /**
     * Create the string to represent an error in the target tests
     *
     * @param message
     *            the message to show
     * @param t
     *            the exception thrown
     * @return the HTML string for an error
     */
    public static final String doError(String message, Throwable t) {
        PageLayoutEngine layout = new PageLayoutEngine();
        StringBuffer buf = new StringBuffer();
        layout.setHeaderText("Logging & Analytics &nbsp;|&nbsp; FusionAnalytics Settings &nbsp;|&nbsp; URL Target Test");
        buf.append(layout.startLayout());
        buf.append("<b>Error:</b> " + message + "<p/><br/>");
        if (t != null) {
            // The exception message is escaped, but the message argument is appended as given, so
            // callers must pass HTML-ready text.
            buf.append("The system reported the following exception: <b>" + escapeHtml(t.getMessage()) + "</b><p/><br/>");
        }
        buf.append(layout.endLayout());
        return buf.toString();
    }

    /**
     * Test the target and returns true if the type matches
     *
     * @param type
     *            the type
     * @param params
     *            the params to use
     * @return 'true' if the type matches 'false' if not
     */
    public final String jQueryTargetTest(String type, Map params) {
        DetectionResult dr = jQueryTargetTest(params);
        // A null result means the URL could not be built. That is reported as "false", the same as
        // a failed detection or a type mismatch.
        if (dr != null && dr.isOk() && dr.decodeType().equals(type)) {
            return "true";
        }
        return "false";
    }

    /**
     * Test the target
     *
     * @param type
     *            the type
     * @param params
     *            the params
     * @return the HTML string for a result
     */
    public String testWindow(String type, Map params) {
        if (params.containsKey("id")) {
            // Throws NumberFormatException if the id is not numeric. A present id takes priority
            // over any url, username and password parameters.
            long id = Long.parseLong((String) params.get("id"));
            return urlTargetTest(id, type);
        } else {
            String url = null;
            String pass = null;
            String username = null;

            try {
                // Each parameter is URL-decoded as UTF-8. The catch is not reached for "utf-8",
                // because that charset is always supported.
                url = URLDecoder.decode((String) params.get("url"), "utf-8");
                pass = URLDecoder.decode((String) params.get("pass"), "utf-8");
                username = URLDecoder.decode((String) params.get("username"), "utf-8");
            } catch (UnsupportedEncodingException e) {
                // use default then
            }

            URL completeUrl;
            try {
                // The username and password are placed into the URL's authority before detection.
                completeUrl = URLUtils.createUrlWithAuthority(new URL(url), username, pass);
            } catch (MalformedURLException e) {
                // The URL is escaped because it came from the request.
                return doError("Couldn't create a URL from the string '" + escapeHtml(url) + "'.", e);
            }

            return urlTargetTest(completeUrl, type);
        }
    }

    /**
     * Test the target with the given id
     *
     * @param type
     *            the type
     * @param id
     *            the id of the target
     * @return the html string
     */
    private String urlTargetTest(long id, String type) {
        Target target = this.descriptor.getTarget(id);
        // An unknown id is not checked, so a missing target fails on getURL().
        return urlTargetTest(target.getURL(), type);
    }

    /**
     * Test a URL target
     *
     * @param target
     *            the url target
     * @param type
     *            the taget type
     * @return the HTML string
     */
    private String urlTargetTest(URL target, String type) {
        StringBuffer buf = new StringBuffer();
        PageLayoutEngine layout = new PageLayoutEngine();
        layout.setHeaderText("Logging & Analytics &nbsp;|&nbsp; FusionAnalytics Settings &nbsp;|&nbsp; URL Target Test");
        buf.append(layout.startLayout());

        // Detection runs on every call, so each test page makes a fresh request to the target.
        DetectionResult dr = new FACDetector(target).detect();

        // Success requires both a good detection and a decoded type equal to the requested one.
        String result = (dr.isOk() && dr.decodeType().equals(type)) ? "Success" : "FAILED";

        buf.append("<table width='100%' cellspacing='0' cellpadding='2' border='0' class='tableContent'>");
        buf.append("<tr class='tableHeader'><td colspan=2>" + "Test Results - " + result + "</td></tr>");
        // The URL is displayed through getUrlForDisplay rather than the raw URL, which carries the
        // credentials in its authority.
        buf.append(genTargetColumn("Endpoint URL:", escapeHtml(URLUtils.getUrlForDisplay(target).toString())));
        // A mismatched type is shown in bold to flag it.
        buf.append(genTargetColumn("System Type:", (dr.decodeType().equals(type)) ? escapeHtml(dr.decodeType()) : "<b>" + escapeHtml(dr.decodeType()) + "</b>"));
        buf.append(genTargetColumn("Exception:", (dr.getThrowable() == null) ? "None" : "<b>" + escapeHtml(dr.getThrowable().getMessage()) + "</b>"));
        // This writes an empty row used as a spacer.
        buf.append(genTargetColumn("", ""));
        buf.append(genTargetColumn("Target REST Hello String:", dr.getHello() == null ? "None" : escapeHtml(dr.getHello())));
        buf.append("</table><br/>");
        buf.append(layout.endLayout());
        return buf.toString();
    }

    /**
     * Target test to check if it is ok
     *
     * @param params
     *            the params to use
     * @return the detection result
     */
    private DetectionResult jQueryTargetTest(Map params) {
        if (params.containsKey("id")) {
            long id = Long.parseLong((String) params.get("id"));
            return jQueryUrlTargetTest(id);
        } else {
            String url = null;
            String pass = null;
            String username = null;

            try {
                url = URLDecoder.decode((String) params.get("url"), "utf-8");
                pass = URLDecoder.decode((String) params.get("pass"), "utf-8");
                username = URLDecoder.decode((String) params.get("username"), "utf-8");
            } catch (UnsupportedEncodingException e) {
                // use default
            }

            URL completeUrl;
            try {
                completeUrl = URLUtils.createUrlWithAuthority(new URL(url), username, pass);
            } catch (MalformedURLException e) {
                // A malformed URL yields null instead of an error page, and jQueryTargetTest(type,
                // params) reports that as "false".
                return null;
            }

            return jQueryUrlTargetTest(completeUrl);
        }
    }

    /**
     * Create a string for HTML
     *
     * @param left
     *            the leftside string
     * @param right
     *            the right sie string
     * @return the html string
     */
    private String genTargetColumn(String left, String right) {
        // Neither cell is escaped here, so callers escape any text taken from input or a target.
        return "<tr><td width='35%'><b>" + left + "</b></td><td>" + right + "</td></tr>";
    }

    /**
     * Encode plain text for inclusion in HTML
     *
     * @param text
     *            the text to encode
     * @return the encoded text
     */
    private static String escapeHtml(String text) {
        // A null input returns null, and concatenating that into HTML gives the text "null".
        if (text == null) {
            return null;
        }
        StringBuffer out = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                // Escaping both quote characters keeps the result usable inside single- or
                // double-quoted attributes.
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Target test to check if it is ok
     *
     * @param id
     *            the id of the target
     * @return the detection result
     */
    private DetectionResult jQueryUrlTargetTest(long id) {
        Target target = this.descriptor.getTarget(id);
        return jQueryUrlTargetTest(target.getURL());
    }

    /**
     * Target test to check if it is ok
     *
     * @param target
     *            the url of the target
     * @return the detection result
     */
    private DetectionResult jQueryUrlTargetTest(URL target) {
        return new FACDetector(target).detect();
    }
}
