/*
 * Stand-in for the Railo server's page source type (railo.runtime.PageSource), which is not served by any registry.
 * Compile-time only: in a Railo server the real type is used. The agent uses it only as a return type.
 */
package railo.runtime;

public interface PageSource {

    String getDisplayPath();
}
