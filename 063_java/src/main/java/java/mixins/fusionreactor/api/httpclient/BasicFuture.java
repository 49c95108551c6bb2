package java.mixins.fusionreactor.api.httpclient;

import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.MethodReplacer;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.mixins.fusionreactor.api.ExceptionUtils;
import java.util.Map;

/**
 * Tracks the transaction attached to an httpclient BasicFuture and clears it on completion.
 */
@ClassMatcher(value = "org/apache/http/concurrent/BasicFuture", interfaceType = BasicFuture.FRBasicFuture.class,
              systemKey = "fr.mixin.http.client.basicfuture")
public class BasicFuture<T>
{
    /**
     * Transaction attached to this future; completed() clears it once the wrapped completion has
     * run.
     */
    @FieldMixin
    private ITransaction $fr$txn;

    /**
     * A value of -1 means no callback transaction id has been set.
     */
    @FieldMixin
    private long $fr$callbackTxnId = -1l;

    @FieldMixin
    private Map<Object, Object> $fr$jsonContextPayload = null;

    @MixinMethod
    public ITransaction $fr$getTxn()
    {
        return this.$fr$txn;
    }

    @MixinMethod
    public void $fr$setTxn(final ITransaction txn)
    {
        this.$fr$txn = txn;
    }

    @MixinMethod
    public void $fr$setCallbackTxnId(final long txn)
    {
        this.$fr$callbackTxnId = txn;
    }

    @MixinMethod
    public long $fr$getCallbackTxnId()
    {
        return this.$fr$callbackTxnId;
    }

    @MixinMethod
    public Map<Object, Object> $fr$getJsonContextPayload()
    {
        return this.$fr$jsonContextPayload;
    }

    @MixinMethod
    public void $fr$setJsonContextPayload(final Map<Object, Object> payload)
    {
        this.$fr$jsonContextPayload = payload;
    }

    /**
     * Without an attached transaction this only delegates, so the future's behaviour is unchanged.
     */
    @MethodReplacer
    public boolean completed(final T result)
    {
        ITransaction parentTxn = $fr$getTxn();
        if (parentTxn == null)
        {
            return $fr$completed(result);
        }

        boolean hasCompleted = false;
        try
        {
            hasCompleted = $fr$completed(result);
        }
        catch (final Throwable t)
        {
            // Rethrows whatever the wrapped completion threw, so callers see the same failure; the
            // return after it only satisfies the compiler.
            ExceptionUtils.throwException(t);
            return hasCompleted;
        }
        finally
        {
            // Runs on both success and failure, so the future never keeps its transaction after
            // completion.
            $fr$setTxn(null);
        }
        return hasCompleted;
    }

    @MethodReplacer
    public boolean failed(final Exception exception)
    {
        return $fr$failed(exception);
    }

    /**
     * Placeholder body; replaced calls are routed here, and it returns false until the mixin binds
     * it.
     */
    public boolean $fr$completed(final Object result)
    {
        return false;
    }

    public boolean $fr$failed(final Exception exception)
    {
        return false;
    }

    public interface FRBasicFuture
    {
        void $fr$setTxn(ITransaction txn);
        ITransaction $fr$getTxn();
        long $fr$getCallbackTxnId();
        void $fr$setCallbackTxnId(long callbackTxnId);
        Map<Object, Object> $fr$getJsonContextPayload();
        void $fr$setJsonContextPayload(Map payload);
    }
}
