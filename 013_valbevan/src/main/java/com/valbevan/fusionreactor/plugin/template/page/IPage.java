package com.valbevan.fusionreactor.plugin.template.page;

import com.valbevan.fusionreactor.plugin.template.json.IJson;

/**
 * Something a page contributor answers with: a whole page, a pop-up or a response message, written as JSON.
 */
public interface IPage extends IJson {

    /**
     * The copyright line shown at the foot of pages.
     */
    public static final String COPYRIGHT_HTML_STRING = "FusionReactor, Copyright &copy; 2005-2013 Examplesoft GmbH. All rights reserved.";
}
