package java.mixins.fusionreactor.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Adds a $fr$ method that returns a field of the target class whatever its type; only the field
 * name has to match.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DynamicFieldGetter
{
    /**
     * The name of the field in the target class.
     */
    String value();
}
