package java.mixins.fusionreactor.api.httpclient;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.DynamicFieldGetter;
import java.util.concurrent.Future;

/**
 * Exposes the future wrapped by the async client's FutureWrapper, which execute returns in place
 * of the BasicFuture that completes the request.
 */
@ClassMatcher(value = "org/apache/http/impl/nio/client/FutureWrapper", interfaceType = FutureWrapper.IFRFutureWrapper.class)
public interface FutureWrapper
{
    /**
     * The wrapped future, normally a BasicFuture.
     */
    @DynamicFieldGetter("future")
    Future<?> $fr$getFuture();

    /**
     * The interface the async client pointcuts use.
     */
    interface IFRFutureWrapper
    {
        Future<?> $fr$getFuture();
    }
}
