package java.mixins.fusionreactor.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Adds a $fr$ method that returns a field of the target class. The mixin applies only when the
 * target holds a field of that name and type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface FieldGetter
{
    /**
     * The name of the field in the target class.
     */
    String value();

    /**
     * The internal name of the field's type (for example java/lang/String); empty means the type
     * is the method's return type.
     */
    String fieldType() default "";
}
