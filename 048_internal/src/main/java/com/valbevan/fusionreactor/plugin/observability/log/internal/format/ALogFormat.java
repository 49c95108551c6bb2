package com.valbevan.fusionreactor.plugin.observability.log.internal.format;

/**
 * Base of the log formats: holds the pattern (a regular expression over the log name) that a format
 * applies to, and the value handling shared by the formats that emit logfmt {@code name=value} pairs.
 */
abstract class ALogFormat implements ILogFormat {

    private final String pattern;

    ALogFormat(String pattern) {
        this.pattern = pattern;
    }

    @Override
    public String pattern() {
        return pattern;
    }

    /**
     * Makes a value safe for a logfmt pair. A value holding a space, a tab, a line break, an equals
     * sign or a quote is put in double quotes, with backslashes, quotes and line breaks escaped, so
     * {@code a "b"} becomes {@code "a \"b\""}; any other value is returned unchanged.
     *
     * @param value the raw value
     * @return the value as it is written after the equals sign
     */
    protected String processValue(String value) {
        boolean quote = value.isEmpty();
        for (int i = 0; i < value.length() && !quote; i++) {
            char c = value.charAt(i);
            quote = c == ' ' || c == '=' || c == '"' || c == '\\' || c < ' ';
        }
        if (!quote) {
            return value;
        }

        StringBuilder quoted = new StringBuilder(value.length() + 2).append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"':
                    quoted.append("\\\"");
                    break;
                case '\\':
                    quoted.append("\\\\");
                    break;
                case '\n':
                    quoted.append("\\n");
                    break;
                case '\r':
                    quoted.append("\\r");
                    break;
                case '\t':
                    quoted.append("\\t");
                    break;
                default:
                    quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }
}
