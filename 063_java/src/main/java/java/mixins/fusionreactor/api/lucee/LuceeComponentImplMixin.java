package java.mixins.fusionreactor.api.lucee;

import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.annotations.BridgedMethod;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.DynamicFieldGetter;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * Lets a Lucee component instance carry a transaction from one component call to the next, and
 * exposes its dotted call path and its variables scope, to the pointcuts on compiled components
 * (cbelasticsearch).
 */
@ClassMatcher(
        value = "lucee/runtime/ComponentImpl",
        interfaceType = LuceeComponentImplMixin.IFRLuceeComponentImplMixin.class)
public class LuceeComponentImplMixin
{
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

    /**
     * The dotted path the component was created from, for example
     * "cbElasticsearch.models.io.HyperClient".
     */
    @BridgedMethod("getCallPath")
    public String $fr$getCallPath()
    {
        return null;
    }

    /**
     * The component's variables scope, normally a lucee.runtime.ComponentScopeShadow.
     */
    @DynamicFieldGetter("scope")
    public Object $fr$getScope()
    {
        return null;
    }

    public interface IFRLuceeComponentImplMixin
    {
        ITransaction $fr$getTransaction();

        void $fr$setTransaction(ITransaction transaction);

        String $fr$getCallPath();

        Object $fr$getScope();
    }
}
