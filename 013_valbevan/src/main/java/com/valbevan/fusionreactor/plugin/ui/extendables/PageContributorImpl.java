package com.valbevan.fusionreactor.plugin.ui.extendables;

import com.valbevan.fusionreactor.plugin.security.IUser;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.plugin.template.page.HtmlRenderer;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.ux.IPageContributor;
import com.valbevan.fusionreactor.plugin.ux.PageConstants;
import com.valbevan.fusionreactor.security.IUserManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URL;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

/**
 * The base of a page: an OSGi component that, once activated, registers itself as an {@link IPageContributor}
 * under its page id, and answers each request by running {@link #doCommand()}.
 * <p>
 * The service properties ({@link #getDictionary()}) are those the page tracker finds and filters contributors
 * by: {@link PageConstants#PAGE_ID_KEY} (the page id, the "p" parameter of the request),
 * {@link PageConstants#REQUIRED_USER_KEY} (the least user level that may see the page: "none", "observer",
 * "manager" or "administrator"), {@link PageConstants#LICENSE_REQUIRED_KEY} ("noLicense", "installedLicense" or
 * "activeLicense") and, when the page needs an edition, {@link PageConstants#EDITION_REQUIRED_KEY}.
 * <p>
 * Before doCommand runs, the request is in {@link #parameters}, {@link #requestHeaders}, {@link #currentUser} (the
 * user from the user manager service; {@link #getCurrentUser()} gives the name),
 * {@link #clientAddress}, {@link #url} and {@link #method}. doCommand answers through
 * {@link #setPageString(String)} (JSON by default) or {@link #setResponseContent(InputStream, String, String)},
 * and may set {@link #responseHeaders}. A page answered as JSON to a browser that asked for HTML (its Accept header
 * names text/html and not application/json) is sent as the plain HTML {@link HtmlRenderer} makes of it.
 * <p>
 * A request of a user below {@link #getRequiredUserLevel()} (or of no user, when the page needs one) is not run:
 * the answer has no body, and the page tracker sends the user to the login page.
 */
public abstract class PageContributorImpl implements IPageContributor {

    /**
     * The user levels a page may require, with the role each stands for.
     */
    public enum UserLevel {
        none(null), observer(Role.Observer), manager(Role.InstanceAdministrator), administrator(Role.Administrator);

        private final Role role;

        UserLevel(Role role) {
            this.role = role;
        }

        /**
         * @return the least role of this level; null for none
         */
        public Role getRole() {
            return role;
        }
    }

    protected static final String JSON_MIME = "application/json";
    protected static final String HTML_MIME = "text/html";
    protected static final String STATUS_OK = "200 OK";

    /**
     * The component context, set on activation.
     */
    protected ComponentContext context;

    /**
     * The registration of this page as an {@link IPageContributor}.
     */
    protected ServiceRegistration myRegistration;

    /**
     * The request parameters (names to values; repeated values joined by commas).
     */
    protected Map<String, String> parameters = new HashMap<String, String>();

    /**
     * The request headers, looked up without regard to case.
     */
    protected Map requestHeaders = new HashMap();

    /**
     * Headers to send with the answer; a page may set or replace the map.
     */
    protected Map responseHeaders = new HashMap();

    /**
     * The user making the request, null when no one is logged in.
     */
    protected IUser currentUser;

    private String currentUserName = "";

    /**
     * The address of the client, or null when it could not be resolved.
     */
    protected InetAddress clientAddress;

    /**
     * The URI of the request.
     */
    protected String url;

    /**
     * The HTTP method of the request.
     */
    protected String method;

    private InputStream content;
    private String mime = JSON_MIME;
    private String status = STATUS_OK;

    /**
     * Builds the answer to the current request from {@link #parameters} and the other request fields.
     */
    protected abstract void doCommand() throws Exception;

    /**
     * @return the page id, under which the page is registered and reached
     */
    protected abstract String getPageUrlId();

    /**
     * Answers that the page cannot be served: the "not found" page with the given message.
     */
    public void do404(String message) {
        PageBuilder builder = new PageBuilder("notfound", "Page not found");
        builder.setShowHeading(false);
        builder.addCustomSection("_404", "404full");
        builder.setResponse(ResponsePage.errorResponse(message));
        setPageString(builder.toJSONString(), JSON_MIME, "404 Not Found");
    }

    /**
     * @return the least user level that may see the page: "none", "observer" (the default), "manager" or
     * "administrator"
     */
    protected String getRequiredUserLevel() {
        return PageConstants.OBSERVER;
    }

    /**
     * @return the licence the page needs: "noLicense", "installedLicense" (the default) or "activeLicense"
     */
    protected String getRequiredLicenceLevel() {
        return PageConstants.INSTALLED_LICENSE;
    }

    /**
     * @return the edition the page needs, e.g. "enterprise_edition", or null (the default) for any
     */
    protected String getEditionRequiredKey() {
        return null;
    }

    /**
     * @return the service properties this page is registered with
     */
    protected Dictionary<String, Object> getDictionary() {
        Dictionary<String, Object> dictionary = new Hashtable<String, Object>();
        dictionary.put(PageConstants.PAGE_ID_KEY, getPageUrlId());
        dictionary.put(PageConstants.REQUIRED_USER_KEY, getRequiredUserLevel());
        dictionary.put(PageConstants.LICENSE_REQUIRED_KEY, getRequiredLicenceLevel());
        String edition = getEditionRequiredKey();
        if (edition != null) {
            dictionary.put(PageConstants.EDITION_REQUIRED_KEY, edition);
        }
        return dictionary;
    }

    /**
     * Registers the page as an {@link IPageContributor}.
     */
    protected void activate(ComponentContext context) {
        this.context = context;
        myRegistration = context.getBundleContext().registerService(IPageContributor.class.getName(), this, getDictionary());
    }

    /**
     * Withdraws the page.
     */
    protected void deactivate(ComponentContext context) {
        ServiceRegistration registration = myRegistration;
        myRegistration = null;
        if (registration != null) {
            try {
                registration.unregister();
            } catch (IllegalStateException e) {
                // already unregistered with the bundle
            }
        }
    }

    protected ComponentContext getComponentContext() {
        return context;
    }

    /**
     * Answers one request; the page tracker passes the parameters, the request headers, the user name ("" for
     * none), the client address, the request URI and the HTTP method.
     */
    public synchronized IResponse doCommand(Map parameters, Map headers, String userName, InetAddress clientAddress, String url,
                               String method) throws Exception {
        this.parameters = parameters == null ? new HashMap<String, String>() : parameters;
        this.requestHeaders = headers == null ? new HashMap() : headers;
        this.currentUserName = userName == null ? "" : userName;
        this.currentUser = findUser(currentUserName);
        this.clientAddress = clientAddress;
        this.url = url;
        this.method = method;
        this.responseHeaders = new HashMap();
        this.content = null;
        this.mime = JSON_MIME;
        this.status = STATUS_OK;

        if (!isRequiredUserLevelMet()) {
            // no body: the page tracker sends the user to the login page
            return new Response(getResponseHeaders(), mime, status, null);
        }

        doCommand();

        InputStream body = content;
        String bodyMime = mime;
        if (body != null && JSON_MIME.equals(bodyMime) && wantsHtml()) {
            String html = toHtml(body);
            if (html != null) {
                body = new ByteArrayInputStream(html.getBytes("UTF-8"));
                bodyMime = HTML_MIME + "; charset=UTF-8";
            } else {
                body = content;
            }
        }
        return new Response(getResponseHeaders(), bodyMime, status, body);
    }

    /**
     * @return the headers sent with the answer
     */
    protected Map getResponseHeaders() {
        return responseHeaders;
    }

    /**
     * Answers with the given JSON text.
     */
    protected void setPageString(String page) {
        setPageString(page, JSON_MIME, STATUS_OK);
    }

    /**
     * Answers with the given text (sent as UTF-8), MIME type and HTTP status, e.g. "404 Not Found".
     */
    protected void setPageString(String page, String mime, String status) {
        try {
            setResponseContent(new ByteArrayInputStream((page == null ? "" : page).getBytes("UTF-8")), mime, status);
        } catch (UnsupportedEncodingException e) {
            setResponseContent(new ByteArrayInputStream((page == null ? "" : page).getBytes()), mime, status);
        }
    }

    /**
     * Answers with the given content, MIME type and HTTP status.
     */
    protected void setResponseContent(InputStream content, String mime, String status) {
        this.content = content;
        this.mime = mime == null ? JSON_MIME : mime;
        this.status = status == null ? STATUS_OK : status;
    }

    /**
     * @return the name of the user making the request, "" when no one is logged in
     */
    protected String getCurrentUser() {
        return currentUserName;
    }

    /**
     * @return whether the user making the request has at least the given role
     */
    protected boolean isUserSufficient(Role required) {
        if (required == null) {
            return true;
        }
        IUser user = currentUser;
        Role role = user == null ? null : user.getRole();
        return role != null && role.isSufficientToAccess(required);
    }

    /**
     * @return whether the user making the request has at least the given level
     */
    protected boolean isUserSufficient(UserLevel level) {
        return level == null || isUserSufficient(level.getRole());
    }

    /**
     * @return whether the user making the request has the level {@link #getRequiredUserLevel()} names
     */
    private boolean isRequiredUserLevelMet() {
        String required = getRequiredUserLevel();
        if (required == null || PageConstants.NO_LOGIN.equals(required) || PageConstants.REST_LOGIN.equals(required)) {
            return true;
        }
        if (currentUser == null || currentUser.isDisabled()) {
            return false;
        }
        if (PageConstants.ADMINISTRATOR.equals(required)) {
            return isUserSufficient(UserLevel.administrator);
        }
        if (PageConstants.MANAGER.equals(required)) {
            return isUserSufficient(UserLevel.manager);
        }
        return isUserSufficient(UserLevel.observer);
    }

    /**
     * @return the user of the given name from the user manager service, or null when there is none
     */
    private IUser findUser(String userName) {
        if (userName == null || userName.length() == 0 || context == null) {
            return null;
        }
        BundleContext bundleContext = context.getBundleContext();
        ServiceReference reference = bundleContext.getServiceReference(IUserManager.class.getName());
        if (reference == null) {
            return null;
        }
        try {
            IUserManager userManager = (IUserManager) bundleContext.getService(reference);
            return userManager == null ? null : userManager.getUser(userName);
        } finally {
            bundleContext.ungetService(reference);
        }
    }

    /**
     * @return the request parameters as a query string, e.g. "&amp;a=1&amp;b=2"
     */
    protected String parametersAsString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            sb.append('&').append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb.toString();
    }

    /**
     * @param path the path of a resource in this page's bundle, starting with "/", e.g. "/js/page.js"
     * @return the link the page tracker serves the resource by: "plugin/" + the bundle's symbolic name + path
     */
    public String buildBundleResourceLink(String path) {
        String bundle = context == null ? "" : context.getBundleContext().getBundle().getSymbolicName();
        return "plugin/" + bundle + (path.startsWith("/") ? path : "/" + path);
    }

    /**
     * Reads a text resource (UTF-8) of the given bundle, e.g. a script or an HTML template.
     *
     * @param path the path of the resource in the bundle
     * @return its text, or "" when there is no such resource or it cannot be read
     */
    public static String readPartial(BundleContext bundleContext, String path) {
        if (bundleContext == null || path == null) {
            return "";
        }
        URL resource = bundleContext.getBundle().getResource(path.startsWith("/") ? path : "/" + path);
        if (resource == null) {
            return "";
        }
        InputStream in = null;
        try {
            in = resource.openStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * @return whether the request is a browser asking for a document rather than a script asking for data
     */
    private boolean wantsHtml() {
        Object accept = header("Accept");
        if (accept == null) {
            return false;
        }
        String a = String.valueOf(accept).toLowerCase();
        return a.contains("text/html") && !a.contains("application/json") && header("X-Requested-With") == null;
    }

    private Object header(String name) {
        Object value = requestHeaders.get(name);
        if (value == null) {
            for (Object key : requestHeaders.keySet()) {
                if (key != null && name.equalsIgnoreCase(String.valueOf(key))) {
                    return requestHeaders.get(key);
                }
            }
        }
        return value;
    }

    /**
     * @return the HTML of a page, pop-up, response or redirect answered as JSON, or null when the body is other JSON
     */
    private String toHtml(InputStream body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = body.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        byte[] bytes = out.toByteArray();
        content = new ByteArrayInputStream(bytes);
        Object parsed = SerializeJson.deSerialize(new String(bytes, "UTF-8"));
        if (parsed instanceof Map) {
            Map map = (Map) parsed;
            if (map.containsKey("sections") || map.containsKey("redirect") || (map.containsKey("response") && map.size() == 1)) {
                return HtmlRenderer.render(parsed);
            }
        }
        return null;
    }

    /**
     * The answer handed back to the page tracker.
     */
    private static final class Response implements IResponse {
        private final Map<String, String> headers;
        private final String mime;
        private final String status;
        private final InputStream inputStream;

        @SuppressWarnings("unchecked")
        Response(Map headers, String mime, String status, InputStream inputStream) {
            this.headers = headers;
            this.mime = mime;
            this.status = status;
            this.inputStream = inputStream;
        }

        public Map<String, String> getHeaders() {
            return headers;
        }

        public String getMime() {
            return mime;
        }

        public String getStatus() {
            return status;
        }

        public InputStream getInputStream() {
            return inputStream;
        }
    }
}
