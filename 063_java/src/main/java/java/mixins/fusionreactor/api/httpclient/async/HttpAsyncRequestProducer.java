package java.mixins.fusionreactor.api.httpclient.async;

import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.DynamicFieldGetter;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * Lets an async client request producer carry the transaction of the execute call that sends it,
 * and exposes its request and target host.
 */
@ClassMatcher(
        implementz = "org/apache/http/nio/protocol/HttpAsyncRequestProducer",
        packageRestraint = "org/apache/http/",
        interfaceType = HttpAsyncRequestProducer.IFRHttpAsyncRequestProducer.class)
public class HttpAsyncRequestProducer
{
    /**
     * The transaction of the execute call, set by HttpAsyncClientExecutePointCut and read when the
     * exchange handler is built.
     */
    @FieldMixin
    private ITransaction $fr$transaction;

    @MixinMethod
    public ITransaction $fr$getTransaction()
    {
        return this.$fr$transaction;
    }

    @MixinMethod
    public void $fr$setTransaction(final ITransaction transaction)
    {
        this.$fr$transaction = transaction;
    }

    /**
     * The request the producer sends, as an org.apache.http.HttpRequest; producers that build
     * their request only when asked (the zero-copy ones) have no such field.
     */
    @DynamicFieldGetter("request")
    public Object $fr$getRequest()
    {
        return null;
    }

    /**
     * The target host of the request, as an org.apache.http.HttpHost.
     */
    @MixinMethod(
            mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/async/HttpAsyncRequestProducer$Proxy$HttpHost",
                                 newName = "org/apache/http/HttpHost")})
    public Object $fr$getTarget()
    {
        return getTarget();
    }

    /**
     * Placeholder; calls bind to the producer's own getTarget() once the names are remapped.
     */
    public Proxy$HttpHost getTarget()
    {
        return null;
    }

    // Stand-in for the HttpHost class, remapped by name through the mapping above
    public static class Proxy$HttpHost
    {
    }

    public interface IFRHttpAsyncRequestProducer
    {
        ITransaction $fr$getTransaction();

        void $fr$setTransaction(ITransaction transaction);

        Object $fr$getRequest();

        Object $fr$getTarget();
    }
}
