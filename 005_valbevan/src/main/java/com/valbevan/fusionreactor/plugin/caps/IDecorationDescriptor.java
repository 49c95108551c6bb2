package com.valbevan.fusionreactor.plugin.caps;

/**
 * What a request decorator plugin found in one request: shown as a tab of its own on the request
 * detail page, and as short lines under the request in the request lists.
 */
public interface IDecorationDescriptor {

    /**
     * @return the title of the tab on the request detail page; also names the tab in links.
     */
    public String getUxTabTitle();

    /**
     * @return the heading shown above the decorations, or null for none.
     */
    public String getUxMainTitle();

    /**
     * @return HTML shown under the heading, or null for none.
     */
    public String getUxDescriptionHtml();

    /**
     * @return the decorations as ordered key/value entries; a value may itself be a PayloadList,
     * shown as a nested table. May be null.
     */
    public PayloadList getDecorations();

    /**
     * @return short texts shown under the request in the request lists, or null.
     */
    public String[] getShortRequestDecorations();
}
