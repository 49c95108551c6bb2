/*
 * Passes strings that a regular expression, compiled once in the constructor, matches in full.
 */
package com.valbevan.fusionreactor.toolkit.rules;

import java.util.regex.Pattern;

public class StringPatternMatchRule implements IRule<String> {

    private final Pattern pattern;

    public StringPatternMatchRule(String pattern) {
        this.pattern = Pattern.compile(pattern);
    }

    @Override
    public boolean passes(String className) {
        // matches() needs the whole string to match, so pattern Fo rejects Foo.
        return pattern.matcher(className).matches();
    }
}
