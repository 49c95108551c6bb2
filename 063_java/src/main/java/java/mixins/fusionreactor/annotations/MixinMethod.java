package java.mixins.fusionreactor.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Copies the annotated method into the target class. Its name must start with $fr$.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MixinMethod
{
    /**
     * Type renames applied to the method body while it is copied.
     */
    Mapping[] mappings() default {};
}
