package java.mixins.fusionreactor.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Replaces the target method of the same name and descriptor with the annotated method. The
 * original body stays reachable under the same name prefixed with $fr$, so the annotated method
 * itself must not start with $fr$.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MethodReplacer
{
    /**
     * Type renames applied to the method body while it is copied.
     */
    Mapping[] mappings() default {};
}
