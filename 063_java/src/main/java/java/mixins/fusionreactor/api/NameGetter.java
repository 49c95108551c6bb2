package java.mixins.fusionreactor.api;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldGetter;

/**
 * Mixin for the test class com.valbevan.test.NamedItem: exposes its name field to
 * NamedItemPointCut.
 */
@ClassMatcher(value = "com/valbevan/test/NamedItem")
public interface NameGetter
{
    @FieldGetter("name")
    String $fr$getName();
}
