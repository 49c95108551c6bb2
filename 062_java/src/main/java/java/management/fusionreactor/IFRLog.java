package java.management.fusionreactor;

/**
 * The agent logger handed to bootstrap code through {@link Management#setLogger(IFRLog)}.
 */
public interface IFRLog
{
}
