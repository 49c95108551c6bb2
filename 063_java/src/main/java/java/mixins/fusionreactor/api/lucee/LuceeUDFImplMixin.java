package java.mixins.fusionreactor.api.lucee;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.DynamicFieldGetter;

/**
 * Exposes the component that owns a Lucee user defined function, to the pointcuts on compiled
 * components (cbelasticsearch).
 */
@ClassMatcher(
        value = "lucee/runtime/type/UDFImpl",
        interfaceType = LuceeUDFImplMixin.IFRLuceeUDFImplMixin.class)
public class LuceeUDFImplMixin
{
    /**
     * The owning component, a lucee.runtime.Component, or null for a function outside one.
     */
    @DynamicFieldGetter("ownerComponent")
    public Object $fr$getComponent()
    {
        return null;
    }

    /**
     * getFunctionName is the function's own.
     */
    public interface IFRLuceeUDFImplMixin
    {
        Object $fr$getComponent();

        String getFunctionName();
    }
}
