package com.valbevan.fusionreactor.agent.filter;

import com.valbevan.fusionreactor.agent.classloader.BridgeClassLoader;
import com.valbevan.fusionreactor.agent.classloader.JarPathClassLoader;
import com.valbevan.fusionreactor.agent.utils.ObjectMethodInvoker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Static entry point called by the code inserted into J2EE servlets.
 */
public class FusionReactorStaticServlet {

    /**
     * Declared but not used by the code in this class.
     */
    private static HashMap<ClassLoader, ObjectMethodInvoker> filter =
        new HashMap<ClassLoader, ObjectMethodInvoker>();
    
    /**
     * Caches one request-handler class per application classloader. The map uses the same unlocked
     * read and synchronized double-check as the filter class.
     */
    private static HashMap<ClassLoader, Class> servletWrapperMap =
    new HashMap<ClassLoader, Class>();

    private static ClassLoader agentClassLoader = null;
    
    /**
     * This is the static method called by the code inserted into the servlet. It passes
     * the request to the FusionReactor request handler together with the servlet.
     * 
     * @param request A servlet request
     * @param response A servlet response
     * @param servlet The servlet being invoked
     */
    public static void service( Object request, Object response, Object servlet ) throws Throwable {
    	
            //Pre and Post filters
			ArrayList<Object> preFilters = new ArrayList<Object>();
            
            //Create the request handler for the application classloader
            Object servletWrapper = getSerlvetWrapper(request.getClass().getClassLoader(), servlet);

            if(servletWrapper != null) {
                Method serviceMethod = 
                    servletWrapper.getClass().getMethod("handle", 
                		Class.forName("javax.servlet.ServletRequest", false, servletWrapper.getClass().getClassLoader()), 
                		Class.forName("javax.servlet.ServletResponse", false, servletWrapper.getClass().getClassLoader()),
                		Object.class);
                if(!serviceMethod.isAccessible())
                	serviceMethod.setAccessible(true);
                
                try {
                    serviceMethod.invoke(servletWrapper, request, response, servlet);
                } catch(InvocationTargetException ite) {
                	
                	if(ite.getCause() != null) {
                		throw ite.getCause();
                	}
                	
                	throw ite;               	
                }
                
                return;
            }
        
            // Reached only if the wrapper is null. getSerlvetWrapper either returns an instance or
            // throws, so the shown code never gets here.
            Method serviceMethod = 
                servlet.getClass().getMethod("service", 
                		Class.forName("javax.servlet.ServletRequest", false, servlet.getClass().getClassLoader()), 
                		Class.forName("javax.servlet.ServletResponse", false, servlet.getClass().getClassLoader()));
            if(!serviceMethod.isAccessible())
            	serviceMethod.setAccessible(true);
            
            try {
                serviceMethod.invoke(servletWrapper, request, response);
            } catch(InvocationTargetException ite) {
            	if(ite.getCause() != null) {
            		throw ite.getCause();
            	}
            	
            	throw ite;
            }
    }
    
    
    /**
     * Get or create the request handler class for the application classloader and
     * return a new instance of it.
     * 
     * @param classLoader The application ClassLoader
     * @param wrappedServlet The servlet being invoked
     * 
     * @return A new request handler instance
     */
    private static Object getSerlvetWrapper(ClassLoader classLoader, 
    		Object wrappedServlet) throws Exception {
    	    	
        Class servletWrapperClass = servletWrapperMap.get(classLoader);
        if(servletWrapperClass == null) {
            synchronized(servletWrapperMap) {
            	servletWrapperClass = servletWrapperMap.get(classLoader);
                if(servletWrapperClass == null) {
                            //Create a ClassLoader context for us - all the JAR's are here
                            JarPathClassLoader filterClassLoader = new JarPathClassLoader(
                                    "com.valbevan.fusionreactor.resources/j2ee", new BridgeClassLoader(classLoader, agentClassLoader), agentClassLoader);
                            servletWrapperClass = 
                            		filterClassLoader.loadClass(
                                        "com.valbevan.fusionreactor.j2ee.filter.FusionReactorRequestHandler");
                            servletWrapperMap.put(classLoader, servletWrapperClass);
            	}
            }
        }
        
        // Needs a public no-arg constructor. A new handler is created for every request.
        return servletWrapperClass.getConstructor().newInstance();
    }
    
    /**
     * Initialize the servlet to use the agent's classloader - if used
     * 
     * @param agentCL the agent's classloader
     */
    public static void init(ClassLoader agentCL) {
    	FusionReactorStaticServlet.agentClassLoader = agentCL;
    }
}
