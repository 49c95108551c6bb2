package com.valbevan.fusionreactor.capi.filter;

/**
 * An implementation, often with state, used to communicate between the AgentProxy, CF or any other servlet framework
 */
public abstract class FilterMessenger {
    /**
     * Process-wide single messenger, held in a static field with no synchronization; it stays null
     * until setInstance is called, so callers of getInstance must handle null.
     */
    private static FilterMessenger instance;

    /**
     * Replaces any previous instance without calling close() on it; the caller owns cleaning up
     * the old one.
     */
    public static void setInstance(FilterMessenger handler) {
        FilterMessenger.instance = handler;
    }

    public static FilterMessenger getInstance() {
        return instance;
    }

    /**
     * Handle request generically, the call must be wrapped with whatever knowledge is required.
     * @param request the request object
     * @param response the response object
     * @throws Exception any exceptions like IOExceptions or RequestDispatch exceptions etc
     */
    public abstract void handle(Object request, Object response) throws Exception;

    /**
     * Cleanup the state in the instance.
     */
    public abstract void close();

    /**
     * CF needs to know if the specified url would be handled by a Cloud-less rest implementation
     * @param path the path being asked
     * @return true is a call to that path would be handled by a rest implementation
     */
    public abstract boolean isRestCall(String path);
}
