package com.valbevan.fusionreactor.plugin.ux;

/**
 * A page served by an {@link com.valbevan.fusionreactor.plugin.caps.IUxContributor}.
 */
public interface IUxPage {

    /**
     * @return the MIME type of the content, for example "text/html".
     */
    public String getContentType();

    public String getContent();
}
