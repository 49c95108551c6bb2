package java.mixins.fusionreactor.api.mongo;

import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * Lets a MongoDB driver iterable (the result of find, aggregate, distinct and similar calls)
 * carry the transaction of the call that produced it. Map-reduce iterables take MapReduceIterable
 * instead.
 */
@ClassMatcher(
        implementz = "com/mongodb/client/MongoIterable",
        packageRestraint = "com/mongodb/",
        clazzExcludes = {"com/mongodb/MapReduceIterableImpl", "com/mongodb/client/internal/MapReduceIterableImpl"},
        interfaceType = MongoIterable.FRMongoIterable.class)
public class MongoIterable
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

    public interface FRMongoIterable
    {
        void $fr$setTransaction(ITransaction transaction);

        ITransaction $fr$getTransaction();
    }
}
