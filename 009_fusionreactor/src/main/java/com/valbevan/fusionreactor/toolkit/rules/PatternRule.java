/*
 * Passes strings the regular expression matches in full, not strings that merely contain a match.
 */
package com.valbevan.fusionreactor.toolkit.rules;

import java.util.regex.Pattern;

public class PatternRule implements IRule<String> {

    private final Pattern pattern;

    public PatternRule(String pattern) {
        // An invalid pattern throws here, at construction.
        this.pattern = Pattern.compile(pattern);
    }

    @Override
    public boolean passes(String className) {
        return pattern.matcher(className).matches();
    }
}
