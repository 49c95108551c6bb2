/*
 * Stand-in for the Railo server's engine type (railo.loader.engine.CFMLEngine), which is not served by any registry.
 * Only the member the agent calls (by reflection, on the running engine) is here.
 */
package railo.loader.engine;

public interface CFMLEngine {

    CFMLEngineFactory getCFMLEngineFactory();
}
