package java.mixins.fusionreactor.api.micronaut;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.DynamicFieldGetter;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Lets the Micronaut pointcuts read the status, headers and body kind of a Netty response.
 * NettyMutableHttpResponse is the response class from Micronaut 2 on, NettyHttpResponse the one
 * before.
 */
@ClassMatcher(
        value = {"io/micronaut/http/netty/NettyMutableHttpResponse",
                 "io/micronaut/http/server/netty/NettyHttpResponse"},
        interfaceType = MicronautHttpResponse.IFRMicronautHttpResponse.class,
        systemKey = "fr.mixin.micronaut")
public class MicronautHttpResponse
{
    @DynamicFieldGetter("body")
    public Object $fr$getBody()
    {
        return null;
    }

    /**
     * True while the body is still a reactive Publisher, that is the response is streamed.
     */
    @MixinMethod(
            mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/micronaut/MicronautHttpResponse$Proxy$Publisher",
                                 newName = "org/reactivestreams/Publisher")})
    public boolean $fr$bodyIsPublisherInstance()
    {
        try
        {
            return $fr$getBody() instanceof Proxy$Publisher;
        }
        catch (final Throwable ignored)
        {
            return false;
        }
    }

    /**
     * The response headers by name; a header sent several times gives its first value.
     */
    @MixinMethod(
            mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/micronaut/MicronautHttpResponse$Proxy$HttpHeaders",
                                 newName = "io/micronaut/http/HttpHeaders")})
    public Map<String, String> $fr$getHeaderMap()
    {
        final Map<String, String> map = new LinkedHashMap<String, String>();
        try
        {
            final Proxy$HttpHeaders headers = getHeaders();
            if (headers == null)
            {
                return map;
            }
            for (final String name : headers.names())
            {
                final Object value = headers.get(name);
                map.put(name, value == null ? null : value.toString());
            }
        }
        catch (final Throwable ignored)
        {
            // headers that cannot be read leave the map as far as it got
        }
        return map;
    }

    /**
     * Placeholder; calls bind to the response's own getHeaders() once the names are remapped.
     */
    public Proxy$HttpHeaders getHeaders()
    {
        return null;
    }

    // Stand-ins for Publisher and HttpHeaders, remapped by name through the mappings above
    public interface Proxy$Publisher
    {
    }

    public interface Proxy$HttpHeaders
    {
        Set<String> names();

        Object get(CharSequence name);
    }

    public interface IFRMicronautHttpResponse
    {
        /**
         * The response's own code(), the HTTP status code.
         */
        int code();

        Map<String, String> $fr$getHeaderMap();

        boolean $fr$bodyIsPublisherInstance();
    }
}
