package java.management.fusionreactor;

/**
 * The Catalina class loader log manager hook, registered through
 * {@link Management#setCatalinaClassLoaderLogManager(ICatalinaClassLoaderLogManager)}.
 */
public interface ICatalinaClassLoaderLogManager
{
}
