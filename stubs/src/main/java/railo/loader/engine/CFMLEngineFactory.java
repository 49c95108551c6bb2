/*
 * Stand-in for the Railo server's engine factory (railo.loader.engine.CFMLEngineFactory), which is not served by any
 * registry. The agent reaches it by reflection: getInstance() gives the running engine, whose factory's private
 * _restart() reloads the engine (and with it the compiled CFML page classes). Here a restart only counts.
 */
package railo.loader.engine;

public class CFMLEngineFactory {

    private static final CFMLEngineFactory FACTORY = new CFMLEngineFactory();

    private static final CFMLEngine ENGINE = new Engine();

    private int restarts;

    /**
     * @return the running engine
     */
    public static CFMLEngine getInstance() {
        return ENGINE;
    }

    /**
     * @return the factory of the running engine
     */
    public static CFMLEngineFactory getFactory() {
        return FACTORY;
    }

    private boolean _restart() {
        restarts++;
        return true;
    }

    /**
     * @return how often the engine was restarted
     */
    public int getRestarts() {
        return restarts;
    }

    /** The running engine (in Railo, railo.runtime.engine.CFMLEngineImpl). */
    private static final class Engine implements CFMLEngine {
        public CFMLEngineFactory getCFMLEngineFactory() {
            return FACTORY;
        }
    }
}
