package com.valbevan.fusionreactor.plugin.template.json;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Tells whether a text is well-formed JSON.
 */
public class JsonValidator {

    private JsonValidator() {
    }

    /**
     * @return true when the text parses as a JSON object or array
     */
    public static boolean validateJson(String text) {
        if (text == null) {
            return false;
        }
        String trimmed = text.trim();
        if (!(trimmed.startsWith("{") || trimmed.startsWith("["))) {
            return false;
        }
        try {
            new JSONParser().parse(trimmed);
            return true;
        } catch (ParseException e) {
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
