package java.mixins.fusionreactor.api.mongo;

import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * Lets a MongoDB driver map-reduce iterable carry the transaction of the mapReduce call that
 * produced it.
 */
@ClassMatcher(
        implementz = "com/mongodb/client/MapReduceIterable",
        packageRestraint = "com/mongodb/",
        interfaceType = MapReduceIterable.FRMapReduceIterable.class)
public class MapReduceIterable
{
    @FieldMixin
    private ITransaction $fr$transaction;

    @MixinMethod
    public void $fr$setTransaction(final ITransaction transaction)
    {
        this.$fr$transaction = transaction;
    }

    @MixinMethod
    public ITransaction $fr$getTransaction()
    {
        return this.$fr$transaction;
    }

    public interface FRMapReduceIterable
    {
        void $fr$setTransaction(ITransaction transaction);

        ITransaction $fr$getTransaction();
    }
}
