package java.management.fusionreactor;

/**
 * Receives the log calls that the logging pointcuts capture. The log tracker plugin registers its
 * implementation through {@link Management#setLogTracker(Object)}.
 */
public interface ILogTracker
{
    /**
     * @param args the message and arguments of an error log call
     */
    public void error(Object... args);

    /**
     * @param args the message and arguments of a warning log call
     */
    public void warn(Object... args);

    /**
     * @param args the message and arguments of a fatal log call
     */
    public void fatal(Object... args);
}
