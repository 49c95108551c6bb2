package java.mixins.fusionreactor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of a mixin interface (used by MixinTransformer and MixinVisitor) whose real
 * counterpart in the target class has library types in its descriptor. The visitor adds a bridge
 * method with every object type replaced by Object that casts its arguments and calls the real
 * method. Only reference arguments are supported.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BridgedMixinAnnotation
{
    /**
     * The descriptor of the real method in the target class.
     */
    String desc();

    /**
     * The generic signature of the bridge method; "Constant null" means none.
     */
    String signature() default "Constant null";

    /**
     * The internal names of the exceptions the bridge method declares; a single "Constant null"
     * means none.
     */
    String[] exceptions() default {"Constant null"};
}
