package java.mixins.fusionreactor.api.cassandra.client;

import java.mixins.fusionreactor.annotations.BridgedMethod;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * Exposes the cluster name and the keyspace in use of a DataStax driver (3.x) session, for the
 * Cassandra pointcut.
 */
@ClassMatcher(
        value = "com/datastax/driver/core/SessionManager",
        interfaceType = SessionManager.ISessionManager.class)
public class SessionManager
{
    @MixinMethod(
            mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/cassandra/client/SessionManager$Proxy$Cluster",
                                 newName = "com/datastax/driver/core/Cluster")})
    public String $fr$getClusterName()
    {
        final Proxy$Cluster cluster = getCluster();
        return cluster == null ? null : cluster.getClusterName();
    }

    /**
     * The keyspace set by the session's last USE, or null.
     */
    @BridgedMethod("getLoggedKeyspace")
    public String $fr$getLoggedKeyspace()
    {
        return null;
    }

    /**
     * Placeholder; calls bind to the session's own getCluster() once the names are remapped.
     */
    public Proxy$Cluster getCluster()
    {
        return null;
    }

    // Stand-in for the Cluster class, remapped by name through the mapping above
    public static class Proxy$Cluster
    {
        public String getClusterName()
        {
            return null;
        }
    }

    public interface ISessionManager
    {
        String $fr$getClusterName();

        String $fr$getLoggedKeyspace();
    }
}
