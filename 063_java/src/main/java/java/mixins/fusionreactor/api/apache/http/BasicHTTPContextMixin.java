package java.mixins.fusionreactor.api.apache.http;

import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * Lets an HttpCore BasicHttpContext carry the transaction of the code that issues a request, so
 * the HttpClient transaction can be linked under it.
 */
@ClassMatcher(
        value = "org/apache/http/protocol/BasicHttpContext",
        interfaceType = BasicHTTPContextMixin.$fr$IBasicHTTPContext.class)
public class BasicHTTPContextMixin
{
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

    public interface $fr$IBasicHTTPContext
    {
        ITransaction $fr$getTransaction();

        void $fr$setTransaction(ITransaction transaction);
    }
}
