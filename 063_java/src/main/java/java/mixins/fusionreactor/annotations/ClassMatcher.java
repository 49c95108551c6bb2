package java.mixins.fusionreactor.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class of the management jar as a mixin and says which classes it is applied to.
 * MixinTransformer2 reads it reflectively from every class under java/mixins/fusionreactor/api.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ClassMatcher
{
    /**
     * The internal names (slash form, for example org/apache/kafka/clients/Metadata) of the classes
     * to mix into. Names starting with java. are refused.
     */
    String[] value() default {};

    /**
     * Internal names of interfaces; a class implementing one of them is mixed into as well.
     */
    String[] implementz() default {};

    /**
     * Internal name prefixes; when any are given, only classes starting with one of them match.
     */
    String[] packageRestraint() default {};

    /**
     * Internal names of classes that never take this mixin.
     */
    String[] clazzExcludes() default {};

    /**
     * The interface the target class is made to implement. ClassMatcher.class means none was given,
     * which is only allowed when the mixin class is itself an interface.
     */
    Class<?> interfaceType() default ClassMatcher.class;

    /**
     * Whether the mixin is on when no system property says otherwise.
     */
    boolean active() default true;

    /**
     * The system property that switches this mixin on or off; empty means the property is
     * fr.mixin. followed by the mixin class name.
     */
    String systemKey() default "";
}
