/*
 * Logging contract used by the bean viewer classes, which pass a source-class label with each
 * message.
 */
package com.valbevan.fusionreactor.plugins.beanviewer;

import java.util.logging.Level;

public interface IBeanLogger {
    void log(String str, String sourceClass);

    void log(Level level, String sourceClass, String str);

    void log(Level level, String sourceClass, String str, Throwable exception);
}
