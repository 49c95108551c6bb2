package com.valbevan.fusionreactor.agent.filter;

import com.valbevan.fusionreactor.agent.classloader.BridgeClassLoader;
import com.valbevan.fusionreactor.agent.classloader.JarPathClassLoader;
import com.valbevan.fusionreactor.agent.utils.ObjectMethodInvoker;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Static entry point called by the code inserted into J2EE filters.
 */
public class FusionReactorStaticFilter {

    /**
     * One filter invoker per application classloader. The map is read without a lock and written
     * only inside synchronized(filter) using double-checked lookup. A plain HashMap gives no
     * visibility guarantee for that unlocked read.
     */
    private static HashMap<ClassLoader, ObjectMethodInvoker> filter =
        new HashMap<ClassLoader, ObjectMethodInvoker>();
    
    private static Map<ClassLoader, WeakReference<Class>> filterChainMap =
    Collections.synchronizedMap(new WeakHashMap<ClassLoader, WeakReference<Class>>());

    private static Class cachedFilterChainClass(ClassLoader classLoader) {
        WeakReference<Class> ref = filterChainMap.get(classLoader);
        return ref == null ? null : ref.get();
    }

    /**
     * Must be set through init before the first request. Otherwise the JarPathClassLoaders get a
     * null parent.
     */
    private static ClassLoader agentClassLoader = null;
    
    /**
     * This is the static method called by the code inserted into the filter. It runs the
     * request through a wrapped filter chain, or through the original filter chain if no
     * wrapper could be created.
     * 
     * @param request A servlet request
     * @param response A servlet response
     * @param filterChain A servlet filterChain
     */
    public static void doFilter( Object request, Object response, Object filterChain ) throws Throwable {
    	
            //Pre and Post filters
            ArrayList<Object> preFilters = new ArrayList<Object>();
            
            //Configure our existing filter chain and then call back it's doFilter;
            Object wrappedFilterChain = getFilterChain(request.getClass().getClassLoader(), filterChain, preFilters);

            // A null result means the wrapper could not be built. The request then goes straight
            // to the original chain.
            if(wrappedFilterChain != null) {
                Method doFilterMethod = 
                    wrappedFilterChain.getClass().getMethod("doFilter", 
                		Class.forName("javax.servlet.ServletRequest", false, wrappedFilterChain.getClass().getClassLoader()), 
                		Class.forName("javax.servlet.ServletResponse", false, wrappedFilterChain.getClass().getClassLoader()));
                if(!doFilterMethod.isAccessible())
                	doFilterMethod.setAccessible(true);
                
                try {
                    doFilterMethod.invoke(wrappedFilterChain, request, response);
                } catch(InvocationTargetException ite) {
                	
                	// Rethrows the cause so that servlet and IO exceptions reach the container
                	// unwrapped, as if the chain had been called directly.
                	if(ite.getCause() != null) {
                		throw ite.getCause();
                	}
                	
                	throw ite;               	
                }
                
                return;
            }
        
            // The Method is looked up with servlet types from the chain's own loader, so that the
            // parameter types match that chain's doFilter.
            Method doFilterMethod = 
                filterChain.getClass().getMethod("doFilter", 
                		Class.forName("javax.servlet.ServletRequest", false, filterChain.getClass().getClassLoader()), 
                		Class.forName("javax.servlet.ServletResponse", false, filterChain.getClass().getClassLoader()));
            if(!doFilterMethod.isAccessible())
            	doFilterMethod.setAccessible(true);
            
            try {
                doFilterMethod.invoke(filterChain, request, response);
            } catch(InvocationTargetException ite) {
            	if(ite.getCause() != null) {
            		throw ite.getCause();
            	}
            	
            	throw ite;
            }
    }
    
    /**
     * Get or create the FusionReactor wrapped filter invoker - this is the actual filter instance
     * tied to the classloader, called through reflection.
     * 
     * @param classLoader The application classloader
     * @return The filter.
     */
    private static ObjectMethodInvoker getFilter(ClassLoader classLoader) throws Exception {

        ObjectMethodInvoker invoker = filter.get(classLoader);
        if(invoker == null) {
                synchronized(filter) {
                    invoker = filter.get(classLoader);
                    if(invoker == null) {
                        //Create a ClassLoader context for us - all the JAR's are here
                        JarPathClassLoader filterClassLoader = new JarPathClassLoader(
                                "com.valbevan.fusionreactor.resources/j2ee", agentClassLoader, agentClassLoader);

                        //Load our filter class
                        Class fusionReactorFilter = 
                            filterClassLoader.loadClass(
                                "com.valbevan.fusionreactor.j2ee.filter.FusionReactorCoreFilter");
                      
                        //Configure our filter
                        Method agentInitMethod = fusionReactorFilter.getDeclaredMethod("agentInit", (Class[])null);
                        // getDeclaredMethod throws rather than returning null, so this check and
                        // the null check below never fail in practice.
                        if(agentInitMethod != null) {
                            if(!agentInitMethod.isAccessible())
                                agentInitMethod.setAccessible(true);
                            
                            Object fusionReactorFilterInstance = fusionReactorFilter.newInstance();
                            agentInitMethod.invoke(fusionReactorFilterInstance, (Object[])null);
                            
                            Method doFilterMethod = 
                                fusionReactorFilter.getDeclaredMethod("doFilter", 
                               		Class.forName("javax.servlet.ServletRequest", false, filterClassLoader), 
                               		Class.forName("javax.servlet.ServletResponse", false, filterClassLoader), 
                               		Class.forName("javax.servlet.FilterChain", false, filterClassLoader));
                            if(doFilterMethod != null && !doFilterMethod.isAccessible())
                                doFilterMethod.setAccessible(true);
                            
                            if(doFilterMethod == null) {
                                throw new Exception("FusionReactor doFilter failed to find the doFilter method on the filter");
                            }
                        
                            invoker = new ObjectMethodInvoker(fusionReactorFilterInstance, doFilterMethod);
                            filter.put(classLoader, invoker);
                        }
                    }
                }
            } 
        
        return invoker;
    }

    /**
     * Get our wrapped filterChain to control the invocation chain.
     * 
     * @param classLoader The application ClassLoader
     * @param wrappedFilterChain The invoking wrappedFilterChain - this is the next in the chain **NOT the one we came from**
     * @param preFilters the list of pre-filters
     * @return Our wrapping instance, or null if it could not be created
     */
    @SuppressWarnings("unchecked")
    private static Object getFilterChain(ClassLoader classLoader, 
            Object wrappedFilterChain, List preFilters) throws Exception {
    		
    	//Create the filter chain proxy
        try {
        	Class filterChainClass = cachedFilterChainClass(classLoader);
	        if(filterChainClass == null) {
	            synchronized(filterChainMap) {
	            	filterChainClass = cachedFilterChainClass(classLoader);
	                if(filterChainClass == null) {
	                            //Create a ClassLoader context for us - all the JAR's are here
	                            JarPathClassLoader filterClassLoader = new JarPathClassLoader(
	                                    "com.valbevan.fusionreactor.resources/j2ee", new BridgeClassLoader(classLoader, agentClassLoader), agentClassLoader);
	
	                            filterChainClass = 
	                                    filterClassLoader.loadClass(
	                                        "com.valbevan.fusionreactor.j2ee.filterchain.WrappedFilterChain");
	                            filterChainMap.put(classLoader, new WeakReference<Class>(filterChainClass));
	                }
	            }
        }
        	// A new wrapper is built on every request around the next chain element. Any failure
        	// here is swallowed and returned as null so the caller can fall back.
        	return filterChainClass.getConstructor(Object.class, List.class).newInstance(wrappedFilterChain, preFilters);
        } catch(Throwable t) {
        	return null;
        }
    }
    
    
    /**
     * Initialize the filter to use the agent's classloader - if used
     * 
     * @param agentCL the agent's classloader
     */
    public static void init(ClassLoader agentCL) {
    	FusionReactorStaticFilter.agentClassLoader = agentCL;
    }
}
