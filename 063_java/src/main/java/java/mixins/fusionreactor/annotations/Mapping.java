package java.mixins.fusionreactor.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Renames one type inside a mixin method while it is copied into the target class, so a stand-in
 * nested in the mixin (for example Foo$Proxy$1) binds to the real library type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Mapping
{
    /**
     * The internal name of the stand-in type used in the mixin.
     */
    String oldName();

    /**
     * The internal name of the real type it stands for.
     */
    String newName();
}
