/*
 * Delimited format whose field list gets three leading entries, captureTime and two nulls, so the
 * first value becomes captureTime and the next two values are dropped by the null-field check.
 */
package com.valbevan.fusionreactor.plugin.observability.log.internal.format;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class FrapiLogFormat extends DelimitedLogFormat {

    FrapiLogFormat(String pattern, String[] fields, String delimiter) {
        super(pattern, fields, delimiter);

        // add in the 3 fields that every frapi format starts with
        String[] fieldsPrefix = new String[]{"captureTime", null, null};
        List<String> frapiFields = new ArrayList<>(Arrays.asList(fieldsPrefix));
        frapiFields.addAll(Arrays.asList(this.fields));
        this.fields = frapiFields.toArray(new String[0]);
    }
}
