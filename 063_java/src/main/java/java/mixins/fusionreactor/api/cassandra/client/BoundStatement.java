package java.mixins.fusionreactor.api.cassandra.client;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * The query text of a DataStax driver (3.x) bound statement, taken from the statement it was
 * bound from, for the Cassandra pointcut.
 */
@ClassMatcher(
        value = "com/datastax/driver/core/BoundStatement",
        interfaceType = BoundStatement.IBoundStatement.class)
public class BoundStatement
{
    @MixinMethod(
            mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/cassandra/client/BoundStatement$Proxy$PreparedStatement",
                                 newName = "com/datastax/driver/core/PreparedStatement")})
    public String $fr$getQueryString()
    {
        final Proxy$PreparedStatement statement = preparedStatement();
        return statement == null ? null : statement.getQueryString();
    }

    /**
     * Placeholder; calls bind to the statement's own preparedStatement() once the names are
     * remapped.
     */
    public Proxy$PreparedStatement preparedStatement()
    {
        return null;
    }

    // Stand-in for the PreparedStatement interface, remapped by name through the mapping above
    public interface Proxy$PreparedStatement
    {
        String getQueryString();
    }

    public interface IBoundStatement
    {
        String $fr$getQueryString();
    }
}
