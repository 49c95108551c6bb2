package java.mixins.fusionreactor.api.cassandra.client;

import java.mixins.fusionreactor.annotations.BridgedMethod;
import java.mixins.fusionreactor.annotations.ClassMatcher;

/**
 * The query text and keyspace of a DataStax driver (3.x) prepared statement, for the Cassandra
 * pointcut.
 */
@ClassMatcher(value = "com/datastax/driver/core/DefaultPreparedStatement")
public interface DefaultPreparedStatement
{
    @BridgedMethod("getQueryString")
    String $fr$getQueryString();

    @BridgedMethod("getQueryKeyspace")
    String $fr$getQueryKeyspace();
}
