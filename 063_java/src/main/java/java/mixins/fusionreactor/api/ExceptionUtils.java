package java.mixins.fusionreactor.api;

/**
 * Exception helpers for mixin code, which runs inside library methods and must pass their
 * exceptions on unchanged.
 */
public class ExceptionUtils
{
    private ExceptionUtils()
    {
    }

    /**
     * Throws t as it is, checked or not, without wrapping it and without the caller having to
     * declare it. This method never returns normally.
     *
     * @param t the throwable to rethrow
     */
    public static void throwException(Throwable t)
    {
        ExceptionUtils.<RuntimeException>throwUnchecked(t);
    }

    /**
     * The cast to T is erased, so the compiler treats any throwable as unchecked here.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void throwUnchecked(Throwable t) throws T
    {
        throw (T) t;
    }
}
