/*
 * Contract for turning one log line into formatted text, plus its pattern.
 */
package com.valbevan.fusionreactor.plugin.observability.log.internal.format;

interface ILogFormat {

    String process(String text);

    boolean includeLevel();

    String pattern();
}
