package java.mixins.fusionreactor.annotations;

/**
 * Implemented by a mixin class that decides itself which classes it must not be applied to. The
 * mixin class must then be concrete, since the transformer creates an instance of it to ask.
 */
public interface IMixinExcludeChecker
{
    /**
     * @param className the internal name of the class about to be mixed into
     * @return true if the mixin must not be applied to that class
     */
    boolean isExcluded(String className);
}
