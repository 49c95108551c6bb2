package java.mixins.fusionreactor.api.micronaut;

import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Gives Micronaut's Netty request the request transaction, its start time, and the response
 * transaction and error recorded while the response completes.
 */
@ClassMatcher(
        value = "io/micronaut/http/server/netty/NettyHttpRequest",
        interfaceType = MicronautHttpRequest.IFRMicronautHttpRequest.class,
        systemKey = "fr.mixin.micronaut")
public class MicronautHttpRequest
{
    @FieldMixin
    private ITransaction $fr$transaction;

    @FieldMixin
    private long $fr$startTime;

    @FieldMixin
    private Throwable $fr$responseThrowable;

    /**
     * The agent's response transaction; kept as Object since the agent types are not visible here.
     */
    @FieldMixin
    private Object $fr$responseTxn;

    @MixinMethod
    public void $fr$setTransaction(final ITransaction txn)
    {
        this.$fr$transaction = txn;
    }

    @MixinMethod
    public ITransaction $fr$getTransaction()
    {
        return this.$fr$transaction;
    }

    @MixinMethod
    public void $fr$setStartTime(final long startTime)
    {
        this.$fr$startTime = startTime;
    }

    @MixinMethod
    public long $fr$getStartTime()
    {
        return this.$fr$startTime;
    }

    @MixinMethod
    public void $fr$setResponseThrowable(final Throwable throwable)
    {
        this.$fr$responseThrowable = throwable;
    }

    @MixinMethod
    public Throwable $fr$getResponseThrowable()
    {
        return this.$fr$responseThrowable;
    }

    @MixinMethod
    public void $fr$setResponseTxn(final Object txn)
    {
        this.$fr$responseTxn = txn;
    }

    @MixinMethod
    public Object $fr$getResponseTxn()
    {
        return this.$fr$responseTxn;
    }

    /**
     * The HTTP method name, for example "GET".
     */
    @MixinMethod(
            mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/micronaut/MicronautHttpRequest$Proxy$HttpMethod",
                                 newName = "io/micronaut/http/HttpMethod")})
    public String $fr$getMethod()
    {
        return String.valueOf(getMethod());
    }

    /**
     * The request headers by name; a header sent several times gives its first value.
     */
    @MixinMethod(
            mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/micronaut/MicronautHttpRequest$Proxy$HttpHeaders",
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
     * Placeholder; calls bind to the request's own getMethod() once the names are remapped.
     */
    public Proxy$HttpMethod getMethod()
    {
        return null;
    }

    /**
     * Placeholder; calls bind to the request's own getHeaders() once the names are remapped.
     */
    public Proxy$HttpHeaders getHeaders()
    {
        return null;
    }

    // Stand-ins for HttpMethod and HttpHeaders, remapped by name through the mappings above
    public class Proxy$HttpMethod
    {
    }

    public interface Proxy$HttpHeaders
    {
        Set<String> names();

        Object get(CharSequence name);
    }

    public interface IFRMicronautHttpRequest
    {
        void $fr$setTransaction(ITransaction txn);

        ITransaction $fr$getTransaction();

        void $fr$setStartTime(long startTime);

        long $fr$getStartTime();

        void $fr$setResponseThrowable(Throwable throwable);

        Throwable $fr$getResponseThrowable();

        void $fr$setResponseTxn(Object txn);

        Object $fr$getResponseTxn();

        String $fr$getMethod();

        Map<String, String> $fr$getHeaderMap();

        /**
         * The request's own getUri().
         */
        URI getUri();
    }
}
