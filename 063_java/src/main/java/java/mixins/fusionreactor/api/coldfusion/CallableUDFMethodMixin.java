package java.mixins.fusionreactor.api.coldfusion;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.DynamicFieldGetter;

/**
 * Exposes the function and the launching FusionContext of the task ColdFusion builds for
 * runAsync, to CallableUDFMethodPointCut.
 */
@ClassMatcher(
        value = "coldfusion/runtime/async/CallableUDFMethod",
        interfaceType = CallableUDFMethodMixin.$fr$ICallableUDFMethodMixin.class)
public class CallableUDFMethodMixin
{
    /**
     * The function to run, a coldfusion.runtime.UDFMethod.
     */
    @DynamicFieldGetter("udfMethod")
    public Object $fr$getUDFMethod()
    {
        return null;
    }

    /**
     * The FusionContext of the request that called runAsync (see FusionContextMixin).
     */
    @DynamicFieldGetter("fusionContext")
    public FusionContextMixin.$fr$IFusionContextMixin $fr$getFusionContext()
    {
        return null;
    }

    public interface $fr$ICallableUDFMethodMixin
    {
        Object $fr$getUDFMethod();

        FusionContextMixin.$fr$IFusionContextMixin $fr$getFusionContext();
    }
}
