/*
 * Declares two methods to be added to Kafka's client Metadata class and exposed through
 * IKafkaMeta, so other mixins can ask an instance for its topic set and for the host and port of a
 * partition's leader. The private topics and fetch bodies here only return null. The mixin methods
 * call them by name.
 */
package java.mixins.fusionreactor.api.kafka;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.util.Set;

@ClassMatcher(value = "org/apache/kafka/clients/Metadata",
        interfaceType = KafakaMetaData.IKafkaMeta.class)
public class KafakaMetaData
{


    @MixinMethod
    public Set <String> $fr$getTopics(){ return topics(); }

    private Set<String> topics()
    {
        return null;
    }

    @MixinMethod(mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/kafka/KafakaMetaData$Proxy$1", newName = "org/apache/kafka/common/TopicPartition"),
            @Mapping(oldName = "java/mixins/fusionreactor/api/kafka/KafakaMetaData$Proxy$3", newName = "org/apache/kafka/common/Node"),
            @Mapping(oldName = "java/mixins/fusionreactor/api/kafka/KafakaMetaData$Proxy$2", newName = "org/apache/kafka/common/Cluster")})
    public String $fr$getHostAddress(Object o)
    {
        // Only a partition object can yield an address. Any other argument, or a partition whose
        // leader is null, gives "unknown". A leader with host h1 and port 9092 yields "h1:9092".
        if(o instanceof Proxy$1)
        {
            Proxy$3 node = fetch().leaderFor((Proxy$1)o);
            if(node != null)
            {
                return node.host() + ":" + node.port();
            }
        }
        return "unknown";
    }

    public Proxy$2 fetch()
    {
        return null;
    }


    public interface IKafkaMeta {
        Set <String> $fr$getTopics();

        String $fr$getHostAddress(Object tp);
    }

    // Stand-ins for Kafka types; the @Mapping entries above remap them by class name
    public class Proxy$3{
        public String host(){
            return null;
        }
        public int port(){
            return 0;
        }
    }

    public class Proxy$2{
        public Proxy$3 leaderFor(Proxy$1 tp){
            return null;
        }
    }

    public class Proxy$1{}
}
