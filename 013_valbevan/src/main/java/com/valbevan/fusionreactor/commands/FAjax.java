package com.valbevan.fusionreactor.commands;

import com.valbevan.fusionreactor.commands.ajax.AjaxTocUpdateNotifications;
import com.valbevan.fusionreactor.commands.ajax.IAjaxProcessor;
import com.valbevan.fusionreactor.commands.fnotifications.FNotifications;
import com.valbevan.fusionreactor.core.security.InsufficientPrivilegeException;
import com.valbevan.fusionreactor.licensing.LicenseException;
import com.valbevan.fusionreactor.nanohttpd.Response;

import java.io.ByteArrayInputStream;

/**
 * Implements shell: <code>fajax</code>.  FAjax is used to implement AJAX
 * handlers.
 */
public class FAjax extends AbstractCommand {
    /**
     * Picks an AJAX processor by the fn parameter and puts its result straight into the Response
     * at data[0], not into the write buffer.
     */
    public void doCommand(Object[] data) throws com.valbevan.fusionreactor.core.security.InsufficientPrivilegeException, LicenseException {
        Response response = (Response) data[0];
        // The status stays 200 unless no processor matches fn.
        response.status = "200 OK";
        String function = (String) getParameters().get("fn"); // AJAX function
        String returnData = null;
        IAjaxProcessor ajp = null;
        // ***** Determine AJAX function *****
        if (getParameters().containsKey("fn")) {
            if (function.equals("tocUpdateNotifications")) {
                ajp = new AjaxTocUpdateNotifications();
            } else if (function.equals("fPluginStatus_Notifications")) {
                ajp = new FNotifications.AJAXUpdateNotificationTable();
            } else if (function.equals("fPluginStatus_Edits")) {
                ajp = new FNotifications.AJAXEdits();
            }

        }
        // ***** Process *****
        if (ajp != null) {
            ajp.setParameters(getParameters());
            returnData = ajp.process();
        } else {
            // fn comes from the request, so it is escaped before being echoed. When fn is absent
            // this gives "AJAX Function null not found."
            returnData = new StringBuffer("AJAX Function ").append(escapeHtml(function)).append(" not found.").toString();
            response.status = "404 Not Found";
        }

        // ***** Serve response *****

        response.data = new ByteArrayInputStream(returnData.getBytes());
    }

    /**
     * Replaces the five HTML special characters with entities, e.g. a<b becomes a&lt;b; null is
     * returned as null.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
