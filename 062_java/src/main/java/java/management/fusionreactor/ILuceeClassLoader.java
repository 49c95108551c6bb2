package java.management.fusionreactor;

/**
 * The Lucee class loader hook, registered through
 * {@link Management#setLuceeClassLoader(ILuceeClassLoader)}.
 */
public interface ILuceeClassLoader
{
}
