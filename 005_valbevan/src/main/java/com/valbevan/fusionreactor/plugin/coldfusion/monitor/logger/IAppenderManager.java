/*
 * Contract for adding a log appender with a plugin helper and removing it again;
 * CF89AppenderManager implements it.
 */
package com.valbevan.fusionreactor.plugin.coldfusion.monitor.logger;

import com.valbevan.fusionreactor.plugin.coldfusion.commons.FusionReactorColdFusionPluginHelper;

public interface IAppenderManager {
    void addAppender(FusionReactorColdFusionPluginHelper helper);
    void removeAppender();
}
