package java.mixins.fusionreactor.api.redisson;

import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.ITransactionFactory;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

/**
 * Records the server of a Redisson command (3.17 and later, where the executor obtains its
 * connection through a CompletableFuture) on the command's Redis transaction, current when the
 * connection is asked for, once the connection is there.
 */
@ClassMatcher(
        value = "org/redisson/command/RedisExecutor",
        interfaceType = RedisExecutor.IRedisExecutor.class,
        systemKey = "fr.mixin.redisson")
public class RedisExecutor
{
    /**
     * Called by RedisExecutorPointCut with the future getConnection returned.
     */
    @MixinMethod
    public void $fr$processCompletableFuture(final Object future)
    {
        if (!(future instanceof CompletableFuture))
        {
            return;
        }
        final ITransactionFactory transactionFactory = Management.getTransactionFactory();
        if (transactionFactory == null)
        {
            return;
        }
        final ITransaction transaction = transactionFactory.currentTransaction();
        // only the Redis transaction of the command, never the request that issues it
        if (transaction == null || !"Redis".equals(transaction.getFlavour()))
        {
            return;
        }
        ((CompletableFuture<?>) future).whenComplete(new AddressRecorder(transaction));
    }

    /**
     * Sets the address of the connection's server on the transaction; a class of its own, so the
     * copied code creates it where it is.
     */
    public static final class AddressRecorder implements BiConsumer<Object, Throwable>
    {
        private final ITransaction transaction;

        public AddressRecorder(final ITransaction transaction)
        {
            this.transaction = transaction;
        }

        @Override
        public void accept(final Object connection, final Throwable failure)
        {
            try
            {
                if (!(connection instanceof RedisConnection.IFRRedisConnection))
                {
                    return;
                }
                final Object client = ((RedisConnection.IFRRedisConnection) connection).$fr$redisClient();
                if (!(client instanceof RedisClient.IRedisClient))
                {
                    return;
                }
                final String address = ((RedisClient.IRedisClient) client).$fr$getHost();
                if (address != null)
                {
                    this.transaction.setProperty("address", address);
                    this.transaction.setInternalProperty("__txn_data_source", address);
                }
                final int port = ((RedisClient.IRedisClient) client).$fr$getPort();
                if (port != -1)
                {
                    this.transaction.setProperty("port", port);
                }
            }
            catch (final Throwable ignored)
            {
                // tracking must never disturb the command
            }
        }
    }

    public interface IRedisExecutor
    {
        void $fr$processCompletableFuture(Object future);
    }
}
