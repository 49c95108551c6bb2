package java.mixins.fusionreactor.api.coldfusion;

import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * Lets ColdFusion's FusionContext carry the transaction of the request that runs an asynchronous
 * function (runAsync), so the function's own transaction can be linked back to it.
 */
@ClassMatcher(
        value = "coldfusion/filter/FusionContext",
        interfaceType = FusionContextMixin.$fr$IFusionContextMixin.class)
public class FusionContextMixin
{
    /**
     * Set by ExecutionServiceImplPointCut while the function is handed to the executor, and
     * cleared afterwards.
     */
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

    public interface $fr$IFusionContextMixin
    {
        ITransaction $fr$getTransaction();

        void $fr$setTransaction(ITransaction transaction);
    }
}
