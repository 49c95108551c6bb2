package com.valbevan.fusionreactor.plugin.coldfusion.monitor.logger;

import com.valbevan.fusionreactor.plugin.coldfusion.commons.FusionReactorColdFusionPluginHelper;

import org.junit.Test;

/**
 * The ColdFusion 8/9 log appender, added to the server's root logger through the server's class loader.
 */
public class CF89AppenderManagerTest {

    @Test(expected = RuntimeException.class)
    public void aServerWithoutTheColdFusionLoggerRefusesTheAppender() {
        // this class loader has no coldfusion.log.CFLogger, as on a server that is not ColdFusion 8 or later
        new CF89AppenderManager(getClass().getClassLoader()).addAppender(new FusionReactorColdFusionPluginHelper());
    }
}
