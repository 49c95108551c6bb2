package java.mixins.fusionreactor.api.redisson;

import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.MethodReplacer;
import java.mixins.fusionreactor.annotations.MixinMethod;

@ClassMatcher(
        value="org/redisson/misc/RedissonPromise",
        interfaceType=RedissonPromise.IFRRedissonPromise.class,
        systemKey="fr.mixin.redisson")
public class RedissonPromise<T> {

    @MixinMethod
    public synchronized void $fr$setTransaction(Object txn){
        $fr$transaction = txn;
        // Pointcuts that set no start time get the time the transaction is attached.
        if ($fr$startTime == 0) {
            $fr$startTime = System.currentTimeMillis();
        }
    }

    @MixinMethod
    public void $fr$setStartTime(long time){
        $fr$startTime = time;
    }

    @FieldMixin
    public Object $fr$transaction;

    @FieldMixin
    public long $fr$startTime;

    /**
     * Set when the promise completed before a transaction was attached, so the callback is still
     * owed; see $fr$retry and $fr$callback.
     */
    @FieldMixin
    public boolean $fr$callbackPending;

    /**
     * Called on completion: true if a transaction is attached and the callback is recorded now,
     * otherwise the callback is marked as owed.
     */
    @MixinMethod
    public synchronized boolean $fr$markCompleted(){
        if ($fr$transaction instanceof ITransaction) {
            return true;
        }
        $fr$callbackPending = true;
        return false;
    }

    /**
     * True if the promise completed before the transaction now attached, so the caller must run
     * $fr$callback.
     */
    @MixinMethod
    public synchronized boolean $fr$retry(){
        return $fr$callbackPending && $fr$transaction instanceof ITransaction;
    }

    /**
     * Records the callback owed by a promise that completed before its transaction was attached;
     * does nothing otherwise, so the callback is recorded once.
     */
    @MixinMethod
    public void $fr$callback(){
        final Object transaction;
        synchronized (this) {
            if (!$fr$callbackPending || !($fr$transaction instanceof ITransaction)) {
                return;
            }
            $fr$callbackPending = false;
            transaction = $fr$transaction;
        }
        try {
            final long end = System.currentTimeMillis();
            ITransaction callback = Management.getTransactionFactory().createSyntheticTransaction("Redis", "Callback", Math.min($fr$startTime+1, end), end);
            callback.setDescription("Callback: " + ((ITransaction) transaction).getDescription());
            ((ITransaction) transaction).link(callback);
            callback.setInternalProperty("__txn_hc_ignore", "Ignore me.");
            callback.close();
        } catch(Throwable ignored) {}
    }

    public boolean $fr$trySuccess(T result) {
        return false;
    }

    @MethodReplacer
    public boolean trySuccess(T result) {
        try {
            // Without an ITransaction the callback is only marked as owed (see $fr$retry).
            if ($fr$markCompleted()) {
                // The callback span starts one unit after the recorded start time, capped at the end
                // time; the same units
                // are used for both ends, and the interface names the value nanos while the end
                // here is System.currentTimeMillis().
                final long end = System.currentTimeMillis();
                ITransaction callback = Management.getTransactionFactory().createSyntheticTransaction("Redis", "Callback", Math.min($fr$startTime+1, end), end);
                callback.setDescription("Callback: " + ((ITransaction) $fr$transaction).getDescription());
                ((ITransaction) $fr$transaction).link(callback);
                // Marks the synthetic callback so it is excluded from the property's consumer.
                callback.setInternalProperty("__txn_hc_ignore", "Ignore me.");
                callback.close();
            }
        } catch(Throwable ignored) {}
        // Delegates to the promise's own completion; the body of $fr$trySuccess is replaced by
        // that behaviour, so its false return is only a placeholder.
        return $fr$trySuccess(result);
    }

    public boolean $fr$tryFailure(Throwable cause) {
        return false;
    }

    @MethodReplacer
    public boolean tryFailure(Throwable cause) {
        try {
            if ($fr$markCompleted()) {
                final long end = System.currentTimeMillis();
                ITransaction callback = Management.getTransactionFactory().createSyntheticTransaction("Redis", "Callback", Math.min($fr$startTime+1, end), end);
                callback.setDescription("Callback: " + ((ITransaction) $fr$transaction).getDescription());
                ((ITransaction) $fr$transaction).link(callback);
                callback.setInternalProperty("__txn_hc_ignore", "Ignore me.");
                callback.close();
            }
        } catch(Throwable ignored) {}
        return $fr$tryFailure(cause);
    }

    /**
     * Lets other instrumentation set the transaction and start time on the matched promise, and
     * record a callback the promise owes.
     */
    public interface IFRRedissonPromise{
        void $fr$setTransaction(Object transaction);
        void $fr$setStartTime(long nanos);
        boolean $fr$retry();
        void $fr$callback();
    }
}
