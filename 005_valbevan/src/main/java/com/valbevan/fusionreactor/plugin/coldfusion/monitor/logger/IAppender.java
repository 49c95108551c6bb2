/*
 * Empty marker interface that CF89Appender implements; it declares no methods.
 */
package com.valbevan.fusionreactor.plugin.coldfusion.monitor.logger;

public interface IAppender {
}
