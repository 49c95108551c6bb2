package java.mixins.fusionreactor.api.cassandra.client;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host that answered a DataStax driver (3.x) query, and the warnings it sent, taken from the
 * execution info of the result set, for the Cassandra pointcut.
 */
@ClassMatcher(
        implementz = "com/datastax/driver/core/ResultSet",
        packageRestraint = "com/datastax/driver/core/",
        interfaceType = ResultSet.IResultSet.class)
public class ResultSet
{
    /**
     * The queried host as transaction properties: "host" (address:port), "datacenter" and "rack",
     * each only when known.
     */
    @MixinMethod(
            mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/cassandra/client/ResultSet$Proxy$ExecutionInfo",
                                 newName = "com/datastax/driver/core/ExecutionInfo"),
                        @Mapping(oldName = "java/mixins/fusionreactor/api/cassandra/client/ResultSet$Proxy$Host",
                                 newName = "com/datastax/driver/core/Host")})
    public Map<String, String> $fr$getQueriedHost()
    {
        final Map<String, String> properties = new LinkedHashMap<String, String>();
        final Proxy$ExecutionInfo info = getExecutionInfo();
        final Proxy$Host host = info == null ? null : info.getQueriedHost();
        if (host == null)
        {
            return properties;
        }
        final InetSocketAddress address = host.getSocketAddress();
        if (address != null)
        {
            properties.put("host", address.getHostString() + ":" + address.getPort());
        }
        final String datacenter = host.getDatacenter();
        if (datacenter != null)
        {
            properties.put("datacenter", datacenter);
        }
        final String rack = host.getRack();
        if (rack != null)
        {
            properties.put("rack", rack);
        }
        return properties;
    }

    /**
     * The warnings the server sent with the result; empty if there were none.
     */
    @MixinMethod(
            mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/cassandra/client/ResultSet$Proxy$ExecutionInfo",
                                 newName = "com/datastax/driver/core/ExecutionInfo")})
    public List<String> $fr$getWarnings()
    {
        final Proxy$ExecutionInfo info = getExecutionInfo();
        final List<String> warnings = info == null ? null : info.getWarnings();
        return warnings == null ? Collections.<String>emptyList() : warnings;
    }

    /**
     * Placeholder; calls bind to the result set's own getExecutionInfo() once the names are
     * remapped.
     */
    public Proxy$ExecutionInfo getExecutionInfo()
    {
        return null;
    }

    // Stand-ins for the ExecutionInfo and Host classes, remapped by name through the mappings above
    public static class Proxy$ExecutionInfo
    {
        public Proxy$Host getQueriedHost()
        {
            return null;
        }

        public List<String> getWarnings()
        {
            return null;
        }
    }

    public static class Proxy$Host
    {
        public InetSocketAddress getSocketAddress()
        {
            return null;
        }

        public String getDatacenter()
        {
            return null;
        }

        public String getRack()
        {
            return null;
        }
    }

    public interface IResultSet
    {
        Map<String, String> $fr$getQueriedHost();

        List<String> $fr$getWarnings();
    }
}
