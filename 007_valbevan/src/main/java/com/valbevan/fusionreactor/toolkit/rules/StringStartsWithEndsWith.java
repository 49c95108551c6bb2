/*
 * Passes strings that both start with startWith and end with endWith, checking the prefix first.
 */
package com.valbevan.fusionreactor.toolkit.rules;

public class StringStartsWithEndsWith extends AndRule<String> {

    public StringStartsWithEndsWith(String startWith, String endWith) {
        super(new StringStartsWithRule(startWith), new StringEndsWithRule(endWith));
    }
}
