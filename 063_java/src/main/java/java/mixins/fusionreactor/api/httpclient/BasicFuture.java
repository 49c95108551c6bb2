package java.mixins.fusionreactor.api.httpclient;

import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.ITransactionFactory;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.MethodReplacer;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.mixins.fusionreactor.api.ExceptionUtils;
import java.util.Map;

/**
 * Tracks the transaction attached to an httpclient BasicFuture and clears it on completion. When
 * the async client pointcuts have set a parent transaction, completion, failure and cancellation
 * run inside a callback transaction linked to that parent.
 */
@ClassMatcher(value = "org/apache/http/concurrent/BasicFuture", interfaceType = BasicFuture.IFRBasicFuture.class,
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

    /**
     * The transaction of the request whose result this future carries, set by
     * HttpAsyncClientExchangeHandlerPointcut.
     */
    @FieldMixin
    private ITransaction $fr$parent;

    /**
     * The callback transaction, open only while the completion, failure or cancellation runs.
     */
    @FieldMixin
    private ITransaction $fr$callback;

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
    public void $fr$setCallbackTxnId(final long callbackTxnId)
    {
        this.$fr$callbackTxnId = callbackTxnId;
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
    @MixinMethod
    public ITransaction $fr$getParent()
    {
        return this.$fr$parent;
    }

    @MixinMethod
    public void $fr$setParent(final ITransaction parent)
    {
        this.$fr$parent = parent;
    }

    @MixinMethod
    public ITransaction $fr$getCallback()
    {
        return this.$fr$callback;
    }

    @MixinMethod
    public void $fr$setCallback(final ITransaction callback)
    {
        this.$fr$callback = callback;
    }

    /**
     * Opens the callback transaction for a future that has a parent and links it to the parent;
     * the pointcut on the wrapped completion reads it through $fr$getCallback. Returns null, and
     * opens nothing, for a future without a parent or while no transaction factory is set.
     */
    @MixinMethod
    public ITransaction $fr$openCallback()
    {
        final ITransaction parent = this.$fr$parent;
        if (parent == null)
        {
            return null;
        }
        try
        {
            final ITransactionFactory transactionFactory = Management.getTransactionFactory();
            if (transactionFactory == null)
            {
                return null;
            }
            final ITransaction callback = transactionFactory.createTransaction("HttpClient", "Callback", true);
            callback.setDescription("Callback: " + parent.getDescription());
            callback.setInternalProperty("__txn_hc_ignore", "Ignore me.");
            parent.link(callback);
            this.$fr$callback = callback;
            return callback;
        }
        catch (final Throwable ignored)
        {
            // tracking must never disturb the future
            return null;
        }
    }

    /**
     * Closes the callback transaction opened by $fr$openCallback; the future keeps neither
     * transaction afterwards, so it completes only once as far as tracking goes.
     */
    @MixinMethod
    public void $fr$closeCallback(final ITransaction callback)
    {
        this.$fr$callback = null;
        this.$fr$parent = null;
        if (callback != null)
        {
            try
            {
                callback.close();
            }
            catch (final Throwable ignored)
            {
                // tracking must never disturb the future
            }
        }
    }

    @MethodReplacer
    public boolean completed(final T result)
    {
        ITransaction parentTxn = $fr$getTxn();
        if (parentTxn == null)
        {
            final ITransaction callback = $fr$openCallback();
            try
            {
                return $fr$completed(result);
            }
            finally
            {
                $fr$closeCallback(callback);
            }
        }

        final ITransaction callback = $fr$openCallback();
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
            $fr$closeCallback(callback);
        }
        return hasCompleted;
    }

    @MethodReplacer
    public boolean failed(final Exception exception)
    {
        final ITransaction callback = $fr$openCallback();
        try
        {
            return $fr$failed(exception);
        }
        finally
        {
            $fr$closeCallback(callback);
        }
    }

    @MethodReplacer
    public boolean cancel(final boolean mayInterruptIfRunning)
    {
        final ITransaction callback = $fr$openCallback();
        try
        {
            return $fr$cancel(mayInterruptIfRunning);
        }
        finally
        {
            $fr$closeCallback(callback);
        }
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

    public boolean $fr$cancel(final boolean mayInterruptIfRunning)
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

    /**
     * The interface the async client pointcuts use: the parent transaction of the request, and
     * the callback transaction open while the future completes.
     */
    public interface IFRBasicFuture extends FRBasicFuture
    {
        ITransaction $fr$getParent();

        void $fr$setParent(ITransaction parent);

        ITransaction $fr$getCallback();

        void $fr$setCallback(ITransaction callback);
    }
}
