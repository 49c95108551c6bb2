package java.mixins.fusionreactor.api.lucee;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.DynamicFieldGetter;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.util.Map;

/**
 * Reads variables from the variables scope of a Lucee component, for the pointcuts on compiled
 * components (cbelasticsearch).
 */
@ClassMatcher(
        value = "lucee/runtime/ComponentScopeShadow",
        interfaceType = LuceeComponentScopeShadowMixin.IFRLuceeComponentScopeShadowMixin.class)
public class LuceeComponentScopeShadowMixin
{
    /**
     * The scope's variables, keyed by lucee.runtime.type.Collection.Key.
     */
    @DynamicFieldGetter("shadow")
    public Map<?, ?> $fr$getShadow()
    {
        return null;
    }

    /**
     * The variable of the given name, compared without case as CFML does, or null if the scope has
     * none.
     */
    @MixinMethod
    public Object $fr$getVariable(final String name)
    {
        final Map<?, ?> shadow = $fr$getShadow();
        if (shadow == null || name == null)
        {
            return null;
        }
        for (final Map.Entry<?, ?> entry : shadow.entrySet())
        {
            if (name.equalsIgnoreCase(String.valueOf(entry.getKey())))
            {
                return entry.getValue();
            }
        }
        return null;
    }

    public interface IFRLuceeComponentScopeShadowMixin
    {
        Object $fr$getVariable(String name);
    }
}
