package java.management.fusionreactor;

/**
 * Lets code on the bootstrap class path switch JDBC tracking for the current thread. The agent
 * registers its implementation through {@link Management#setSystemUtils(Object)}.
 */
public interface ISystemUtils
{
    /**
     * @return true if JDBC calls on the current thread are tracked
     */
    public boolean isJdbcTrackingOn();

    /**
     * Turns JDBC tracking back on for the current thread.
     */
    public void enableJdbcTracking();

    /**
     * Turns JDBC tracking off for the current thread.
     */
    public void disabledJdbcTracking();
}
