package java.mixins.fusionreactor.api.lucee;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.DynamicFieldGetter;
import java.util.Map;

/**
 * Exposes the entries of a Lucee struct, for tracking a struct returned as JSON output
 * (cbelasticsearch).
 */
@ClassMatcher(
        value = "lucee/runtime/type/StructImpl",
        interfaceType = LuceeStructImplMixin.IFRLuceeStructImplMixin.class)
public class LuceeStructImplMixin
{
    /**
     * The struct's entries, keyed by lucee.runtime.type.Collection.Key.
     */
    @DynamicFieldGetter("map")
    public Map<?, ?> $fr$getMap()
    {
        return null;
    }

    public interface IFRLuceeStructImplMixin
    {
        Map<?, ?> $fr$getMap();
    }
}
