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
    public  void $fr$setTransaction(Object txn){
        $fr$transaction = txn;
    }

    @MixinMethod
    public void $fr$setStartTime(long time){
        $fr$startTime = time;
    }

    @FieldMixin
    public Object $fr$transaction;

    @FieldMixin
    public long $fr$startTime;

    public boolean $fr$trySuccess(T result) {
        return false;
    }

    @MethodReplacer
    public boolean trySuccess(T result) {
        try {
            // A null or non-ITransaction value skips tracking entirely.
            if ($fr$transaction instanceof ITransaction) {
                // The callback span starts one unit after the recorded start time; the same units
                // are used for both ends, and the interface names the value nanos while the end
                // here is System.currentTimeMillis().
                ITransaction it = Management.getTransactionFactory().createSyntheticTransaction("Redis", "Callback", $fr$startTime+1, System.currentTimeMillis());
                it.setDescription("Callback: " + ((ITransaction) $fr$transaction).getDescription());
                ((ITransaction) $fr$transaction).link(it);
                // Marks the synthetic callback so it is excluded from the property's consumer.
                it.setInternalProperty("__txn_hc_ignore", "Ignore me.");
                it.close();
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
            if ($fr$transaction instanceof ITransaction) {
                ITransaction it = Management.getTransactionFactory().createSyntheticTransaction("Redis", "Callback", $fr$startTime+1, System.currentTimeMillis());
                it.setDescription("Callback: " + ((ITransaction) $fr$transaction).getDescription());
                ((ITransaction) $fr$transaction).link(it);
                it.setInternalProperty("__txn_hc_ignore", "Ignore me.");
                it.close();
            }
        } catch(Throwable ignored) {}
        return $fr$tryFailure(cause);
    }

    /**
     * Lets other instrumentation set the transaction and start time on the matched promise.
     */
    public interface IFRRedissonPromise{
        void $fr$setTransaction(Object transaction);
        void $fr$setStartTime(long nanos);
    }
}
