package com.valbevan.fusionreactor.plugin.observability.log.internal.format;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a delimited line into values and pairs them by position with the field names, emitting
 * "name=value" pairs separated by single spaces.
 */
class DelimitedLogFormat extends ALogFormat {
    protected String[] fields;
    private final String delimiter;
    private final Pattern splitter;

    DelimitedLogFormat(String pattern, String[] fields, String delimiter) {
        super(pattern);
        this.fields = fields;
        this.delimiter = delimiter;
        // \"(.*?)\"|([^\\$delimiter].*?) |([^\\$delimiter]*$)
        this.splitter = Pattern.compile("\"(.*?)\"|([^" + delimiter + "].*?) |([^" + delimiter + "]*$)", Pattern.DOTALL);

    }

    @Override
    public String process(String text) {

        List<String> valuesList = new LinkedList<>();

        String[] values;

        // delimited split the string
        if (delimiter != null) {
            Matcher matcher = splitter.matcher(text);
            while (matcher.find()) {
                String group = null;
                int count = matcher.groupCount();
                // try to get a non null group
                while (group == null && count > 0) {
                    group = matcher.group(count);
                    count--;
                }

                if (group != null) {
                    valuesList.add(group);
                }
            }

            values = valuesList.toArray(new String[0]);
        } else {
            // all message is a single field
            values = new String[]{text};
        }

        // if there are more fields than values, then the pattern doesn't match, so return the full message in a field called message
        if (fields.length > values.length) {
            // Falls back to a format with no delimiter and one field, so the whole text comes back
            // as "message=...".
            return new DelimitedLogFormat(null, new String[]{"message"}, null).process(text);
        }

        // build the new message
        StringBuilder message = new StringBuilder();
        // Values beyond the number of fields are dropped; a null or empty field name is a
        // placeholder that skips its value.
        for (int i = 0; i < fields.length; i++) {
            String field = fields[i];
            //if the field is null or empty then ignore it
            if (field == null || field.isEmpty()) continue;
            // same with the value
            if (values[i] == null || values[i].isEmpty()) continue;

            if (message.length() > 0) {
                message.append(" ");
            }

            message.append(field);
            message.append("=");
            String value = values[i];
            // Values pass through processValue before they are appended.
            message.append(processValue(value));
        }

        // return the result
        return message.toString();
    }

    @Override
    public boolean includeLevel() {
        return true;
    }
}
