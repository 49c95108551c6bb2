package java.mixins.fusionreactor.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Adds a $fr$ method that calls an existing method of the target class. The mixin applies only
 * when the target holds a method of that name and descriptor.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BridgedMethod
{
    /**
     * The name of the method in the target class.
     */
    String value();

    /**
     * The descriptor of the target method; empty means the descriptor of the annotated method.
     */
    String description() default "";
}
