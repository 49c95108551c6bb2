package com.valbevan.fusionreactor.plugin.template.helper;

/**
 * Builds the links between pages.
 * <p>
 * A page is reached through the reactor command with its page id in the "p" parameter, e.g.
 * {@code reactor?p=about&x=1}; the page tracker serves any request whose last path segment is "reactor"
 * (whatever the command suffix) by the contributor registered under that id. Links are relative, so they resolve
 * against the configured web root the current page was served from. Extra parameters are given as a
 * query string that starts with "&amp;".
 */
public class Link {

    /**
     * The command every page is served through.
     */
    public static final String REACTOR = "reactor";

    /**
     * Request parameter holding the page id.
     */
    public static final String PAGE_PARAMETER = "p";

    /**
     * Request parameter naming the table-of-contents group a link was opened from.
     */
    public static final String TOC_PARAMETER = "__toc";

    private Link() {
    }

    /**
     * @return the link to the page with the given id, e.g. "reactor?p=home"
     */
    public static String reactorCommand(String page) {
        return reactorCommand(page, null);
    }

    /**
     * @param page   the page id
     * @param params further parameters, starting with "&amp;" (may be null or empty)
     * @return the link to the page, e.g. "reactor?p=home&amp;x=1"
     */
    public static String reactorCommand(String page, String params) {
        StringBuilder link = new StringBuilder(REACTOR).append('?').append(PAGE_PARAMETER).append('=').append(page);
        if (params != null && params.length() > 0) {
            if (!params.startsWith("&")) {
                link.append('&');
            }
            link.append(params);
        }
        return link.toString();
    }

    /**
     * A link for a table-of-contents entry: the page link that also names the TOC group it belongs to.
     */
    public static String reactorTocCommand(String page, String tocId) {
        return reactorTocCommand(page, null, tocId);
    }

    /**
     * A link for a table-of-contents entry with further parameters.
     */
    public static String reactorTocCommand(String page, String params, String tocId) {
        String link = reactorCommand(page, params);
        if (tocId != null && tocId.length() > 0) {
            link += "&" + TOC_PARAMETER + "=" + Formatter.urlEscape(tocId);
        }
        return link;
    }

    /**
     * @return an anchor to the page showing the given (HTML) text
     */
    public static String reactorCommandHref(String page, String params, String text) {
        return reactorCommandHref(page, params, text, null);
    }

    /**
     * @return an anchor with the given CSS class(es) to the page showing the given (HTML) text
     */
    public static String reactorCommandHref(String page, String params, String text, String className) {
        StringBuilder a = new StringBuilder("<a href='").append(reactorCommand(page, params)).append('\'');
        if (className != null && className.length() > 0) {
            a.append(" class='").append(className).append('\'');
        }
        return a.append('>').append(text).append("</a>").toString();
    }

    /**
     * @return the JSON response that sends the browser to the given link, {"redirect":"link"}
     */
    public static String redirectCommand(String link) {
        return "{\"redirect\":\"" + org.json.simple.JSONValue.escape(link) + "\"}";
    }

    /**
     * @return the link, relative to the web root, that opens the user interface at the given page
     */
    public static String indexCommand(String page) {
        return reactorCommand(page);
    }
}
