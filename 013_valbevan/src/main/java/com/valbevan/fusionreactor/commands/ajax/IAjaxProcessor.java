/*
 * Implementations receive request parameters through setParameters and return their text reply
 * from process.
 */
package com.valbevan.fusionreactor.commands.ajax;

import java.util.Map;

public interface IAjaxProcessor {
    void setParameters(Map parameters);

    String process();
}
