/*
 * Sends servlet service and naming calls through a request handler class that is loaded once for
 * each application class loader, all by reflection. service and setNames each get a new handler
 * instance from getSerlvetWrapper and pass it the request, the response and the servlet. service
 * falls back to the servlet's own service method when no handler comes back. init must set the
 * agent loader before either is used.
 */
package com.valbevan.fusionreactor.agent.filter;

import com.valbevan.fusionreactor.agent.classloader.BridgeClassLoader;
import com.valbevan.fusionreactor.agent.classloader.JarPathClassLoader;
import com.valbevan.fusionreactor.agent.utils.ObjectMethodInvoker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Servlet counterpart of the static filter: routes servlet calls through the agent's request handler.
 * @see FusionReactorStaticFilter
 *
 */
public class FusionReactorStaticServlet {
	
	private static HashMap<ClassLoader, ObjectMethodInvoker> filter = new HashMap<ClassLoader, ObjectMethodInvoker>();
	/**
	 * Handler classes cached per application loader and filled while holding a lock on this map.
	 * Unlike the filter's cache, entries here are held strongly.
	 */
	private static HashMap<ClassLoader, Class> servletWrapperMap = new HashMap<ClassLoader, Class>();
	/**
	 * Set by init and given to every loader created for a handler class.
	 */
	private static ClassLoader agentClassLoader = null;

	/**
	 * The handler is called through handle(ServletRequest, ServletResponse, Object), so the
	 * servlet object itself reaches the handler.
	 */
	public static void service(Object request, Object response, Object servlet) throws Throwable{
		List preFilters = new ArrayList();
		// Unlike the filter path, loading or construction errors are not caught here, so they
		// propagate to the caller.
		Object servletWrapper = FusionReactorStaticServlet.getSerlvetWrapper(request.getClass().getClassLoader(), servlet);
		if(servletWrapper != null) {
			// great we wrapper ok 
			Method serviceMethod = servletWrapper.getClass().getMethod("handle", Class.forName("javax.servlet.ServletRequest", false, servletWrapper.getClass().getClassLoader()), Class.forName("javax.servlet.ServletResponse", false, servletWrapper.getClass().getClassLoader()), Object.class);
			// Makes the public handle method callable even if the handler class is not public.
			if(!serviceMethod.isAccessible()){
				serviceMethod.setAccessible(true);
			}
			try{
				serviceMethod.invoke(servletWrapper, request, response, servlet);
				// Returning here keeps the servlet's own service method below from running as
				// well.
				return;
			} catch(InvocationTargetException ite) {
				// Unwraps the reflective wrapper so the caller sees the handler's real exception;
				// a wrapper with no cause is rethrown unchanged.
				if(ite.getCause() != null) throw ite.getCause();
				throw ite;
			}
		}
		// either we couldnt wrap, or we dont need to
		// lets use orig servlet
		Method serviceMethod = servlet.getClass().getMethod("service", Class.forName("javax.servlet.ServletRequest", false, servlet.getClass().getClassLoader()), Class.forName("javax.servlet.ServletResponse", false, servlet.getClass().getClassLoader()));
		// Fallback path: looks up service(ServletRequest, ServletResponse) with the servlet
		// interfaces taken from the servlet's own loader.
		if(!serviceMethod.isAccessible()){
			serviceMethod.setAccessible(true);
		}
		try{
			serviceMethod.invoke(servletWrapper, request, response);
		} catch(InvocationTargetException ite) {
			if(ite.getCause() != null) throw ite.getCause();
			throw ite;
		}

	}

	/**
	 * Loads the handler class once per application loader using double-checked locking. It loads
	 * it through a JarPathClassLoader whose parent is a BridgeClassLoader over that loader and the
	 * agent loader. It then returns a new instance through the public no-argument constructor on
	 * every call.
	 */
	private static Object getSerlvetWrapper(ClassLoader classLoader, Object wrappedServlet) throws Exception {
		Class servletWrapperClass = servletWrapperMap.get(classLoader);
		if(servletWrapperClass == null){
			synchronized(servletWrapperMap){
				// Checked again under the lock because another thread may have loaded and stored
				// the class meanwhile.
				servletWrapperClass = servletWrapperMap.get(classLoader);
				if(servletWrapperClass == null){
					JarPathClassLoader filterClassLoader = new JarPathClassLoader("com.valbevan.fusionreactor.resources/j2ee", new BridgeClassLoader(classLoader, agentClassLoader), agentClassLoader);
					servletWrapperClass = filterClassLoader.loadClass("com.valbevan.fusionreactor.j2ee.filter.FusionReactorRequestHandler");
					servletWrapperMap.put(classLoader, servletWrapperClass);
				}
			}
		}
		// A fresh handler is built for each call, so no handler instance is shared between
		// requests or threads.
		return servletWrapperClass.getConstructor().newInstance();
		
	}

	/**
	 * Must be called before the first service or setNames call so that new loaders receive the
	 * agent loader.
	 */
	public static void init(ClassLoader agentCL) {
		agentClassLoader = agentCL;
	}
	/**
	 * Same reflective dispatch as service, but to setNames(ServletRequest, ServletResponse,
	 * Object), and with no fallback. When the static filter calls it, the third argument is a
	 * filter config.
	 */
	public static void setNames(Object request, Object response, Object servlet) throws Throwable{
		Object servletWrapper = FusionReactorStaticServlet.getSerlvetWrapper(request.getClass().getClassLoader(), servlet);
		if(servletWrapper != null) {
			// great we wrapper ok 
			Method serviceMethod = servletWrapper.getClass().getMethod("setNames", Class.forName("javax.servlet.ServletRequest", false, servletWrapper.getClass().getClassLoader()), Class.forName("javax.servlet.ServletResponse", false, servletWrapper.getClass().getClassLoader()), Object.class);
			if(!serviceMethod.isAccessible()){
				serviceMethod.setAccessible(true);
			}
			try{
				serviceMethod.invoke(servletWrapper, request, response, servlet);
				return;
			} catch(InvocationTargetException ite) {
				// Unwraps the reflective wrapper so the caller sees the handler's own exception.
				if(ite.getCause() != null) throw ite.getCause();
				throw ite;
			}
		}
		
	}
}
