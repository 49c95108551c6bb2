/*
 * Looks up the framework object registered as "servletFilter" and calls its doFilter reflectively
 * with the given request, response and chain. It returns true when there is no such object or the
 * method lookup fails, and false after the call has run.
 */
package com.valbevan.fusionreactor.filter;

import com.valbevan.fusionreactor.agent.frameworkhostmanager.FrameworkHostManager;

import java.lang.reflect.Method;

/*
 * Invokes the framework servlet filter's doFilter reflectively.
 */ 
public class FusionReactorStaticFilter {

    public static boolean doFrameWorkFilter(Object request, Object response,
                    Object chain) throws Exception {
        Object f = FrameworkHostManager.getInstance().getFrameworkObject(
                        "servletFilter");
        if (f != null) {
            Method thisMethod = null;
            Object[] paramsObj = { request, response, chain };
            try {
                // Only methods declared directly on the object's class are searched, and the first
                // one named doFilter is taken, whatever its parameters.
                for (Method m : f.getClass().getDeclaredMethods()) {
                    if (m.getName().equals("doFilter")) {
                        thisMethod = m;
                        break;
                    }
                }
                if (thisMethod != null) {
                    if (!thisMethod.isAccessible())
                        thisMethod.setAccessible(true);
                }
            } catch (Throwable t) {
                return true;
            }
            // Exceptions thrown inside doFilter are not caught here; they reach the caller wrapped
            // by reflection.
            thisMethod.invoke(f, paramsObj);
            return false;
        }
        return true;
    }

}
