package com.valbevan.fusionreactor.plugin.caps;

import com.valbevan.fusionreactor.plugin.ux.IUxPage;

import java.util.List;
import java.util.Map;

/**
 * A plugin that adds entries to the menu (table of contents) and serves the pages they lead to.
 * Relative entry paths are served through the plugin redirect command
 * ("pluginredir/&lt;bundle symbolic name&gt;&lt;path&gt;"), which hands the request to
 * {@link #getPage}.
 */
public interface IUxContributor {

    /**
     * @return the {@link com.valbevan.fusionreactor.plugin.ux.UxTocContribution} entries of this
     * plugin; never null.
     */
    public List getTocContributions();

    /**
     * Serves one page of the plugin.
     *
     * @param parameters     the request parameters
     * @param requestHeaders the request headers
     * @param userName       the login of the user asking
     * @param path           the path below the plugin, starting with "/"
     * @param method         the HTTP method
     * @return the page; never null
     */
    public IUxPage getPage(Map parameters, Map requestHeaders, String userName, String path, String method);
}
