package com.valbevan.fusionreactor.plugin.servlet.caps;

import java.util.Map;

/**
 * An {@link IRequestDecorator} that adds fields to the request log line of the requests it
 * decorated.
 */
public interface IRequestLogFieldProvider {

    /**
     * @return the extra fields: each key (a Number) is the field's place in the log line, lowest
     * first, and each value the field's text; a later field under the same key replaces an
     * earlier one.
     */
    public Map supplyRequestLogFields(Integer streamTrack);
}
