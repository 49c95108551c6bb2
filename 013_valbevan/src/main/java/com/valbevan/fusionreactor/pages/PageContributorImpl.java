package com.valbevan.fusionreactor.pages;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * The base of the core's own pages (login, logout, settings, enterprise and logging pages, and the page tracker
 * itself). It is the plugin page base of the UI framework, named by a page id: {@link #getPageId()} is the id the
 * page is registered and reached under (the "p" parameter of a request).
 * <p>
 * A page may also put headers to send with its answer into {@link #headers} (or replace the map), for example the
 * Set-Cookie header of the login and logout pages. The map starts empty for each request and is sent together with
 * {@link #responseHeaders}; an entry of {@link #headers} wins over one of the same name there.
 */
public abstract class PageContributorImpl extends com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl {

    /**
     * Headers to send with the answer to the current request.
     */
    protected Map headers = new HashMap();

    /**
     * @return the id of the page, under which it is registered and reached
     */
    protected abstract String getPageId();

    /**
     * @return the page id, {@link #getPageId()}
     */
    @Override
    protected String getPageUrlId() {
        return getPageId();
    }

    /**
     * Answers one request, with {@link #headers} emptied first.
     */
    @Override
    public synchronized IResponse doCommand(Map parameters, Map headers, String userName, InetAddress clientAddress, String url,
                               String method) throws Exception {
        this.headers = new HashMap();
        return super.doCommand(parameters, headers, userName, clientAddress, url, method);
    }

    /**
     * @return the headers sent with the answer: those of {@link #responseHeaders} and of {@link #headers}
     */
    @Override
    @SuppressWarnings("unchecked")
    protected Map getResponseHeaders() {
        Map merged = new HashMap();
        Map base = super.getResponseHeaders();
        if (base != null) {
            merged.putAll(base);
        }
        if (headers != null) {
            merged.putAll(headers);
        }
        return merged;
    }
}
