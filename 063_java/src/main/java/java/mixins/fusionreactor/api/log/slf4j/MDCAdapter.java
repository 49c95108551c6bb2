package java.mixins.fusionreactor.api.log.slf4j;

import java.mixins.fusionreactor.annotations.ClassMatcher;

/**
 * Lets the logging pointcuts put trace ids into SLF4J's MDC without seeing SLF4J's own types. The
 * adapters already have the method, so the mixin only adds the interface.
 */
@ClassMatcher(
        implementz = "org/slf4j/spi/MDCAdapter",
        packageRestraint = {"org/slf4j/", "org/apache/logging/", "org/apache/log4j/", "ch/qos/logback/"})
public interface MDCAdapter
{
    void put(String key, String val);

    void remove(String key);
}
