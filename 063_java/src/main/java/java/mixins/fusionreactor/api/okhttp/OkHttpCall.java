package java.mixins.fusionreactor.api.okhttp;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * Lets an OkHttp call (okhttp 3 and 4) carry the transaction of an enqueue, for the callback
 * pointcut, and exposes the body of its request.
 */
@ClassMatcher(
        value = {"okhttp3/RealCall", "okhttp3/internal/connection/RealCall"},
        interfaceType = OkHttpCall.IFRCall.class)
public class OkHttpCall
{
    /**
     * The transaction of the enqueue that started the call, set by OkHttpCallPointCut.
     */
    @FieldMixin
    private Object $fr$txn;

    /**
     * The call's request, an okhttp3.Request.
     */
    private final Proxy$Request originalRequest = null;

    @MixinMethod
    public Object $fr$getTxn()
    {
        return this.$fr$txn;
    }

    @MixinMethod
    public void $fr$setTxn(final Object txn)
    {
        this.$fr$txn = txn;
    }

    /**
     * The body of the call's request, an okhttp3.RequestBody, or null for a request without one.
     */
    @MixinMethod(
            mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/okhttp/OkHttpCall$Proxy$Request",
                                 newName = "okhttp3/Request"),
                        @Mapping(oldName = "java/mixins/fusionreactor/api/okhttp/OkHttpCall$Proxy$RequestBody",
                                 newName = "okhttp3/RequestBody")})
    public Object $fr$requestBody()
    {
        final Proxy$Request request = this.originalRequest;
        return request == null ? null : request.body();
    }

    // Stand-ins for the Request and RequestBody classes, remapped by name through the mappings above
    public static class Proxy$Request
    {
        public Proxy$RequestBody body()
        {
            return null;
        }
    }

    public static class Proxy$RequestBody
    {
    }

    public interface IFRCall
    {
        Object $fr$getTxn();

        void $fr$setTxn(Object txn);

        Object $fr$requestBody();
    }
}
