/*
 * Passes strings starting with startWith but not with not; with java. and java.lang.,
 * java.util.List passes and java.lang.String fails.
 */
package com.valbevan.fusionreactor.toolkit.rules;

public class StringStartsWithButNotRule extends AndRule<String> {

    public StringStartsWithButNotRule(String startWith, String not) {
        super(new StringStartsWithRule(startWith), new NotRule<>(new StringStartsWithRule(not)));
    }
}
