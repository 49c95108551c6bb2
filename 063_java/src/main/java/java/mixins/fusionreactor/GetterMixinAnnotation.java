package java.mixins.fusionreactor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of a mixin interface (used by MixinTransformer and MixinVisitor) that MixinVisitor
 * implements by returning a field of the target class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GetterMixinAnnotation
{
    /**
     * The name of the field in the target class.
     */
    String fieldName();

    /**
     * The descriptor of the getter method that is added.
     */
    String desc();

    /**
     * The field's type descriptor, when it differs from the getter's return type; "Constant null"
     * means the return type of desc.
     */
    String returnType() default "Constant null";
}
