/*
 * Routes servlet service and naming calls, for both the javax and jakarta servlet APIs, through a
 * request handler class loaded for each application class loader, or straight to the servlet when
 * no handler can be made. init must be called with the agent class loader first; until then cl is
 * null and every path skips the handler. Each handler class is built once per request class loader
 * through a JarPathClassLoader and kept in a static map, and a fresh instance is made on every
 * call. All handler and servlet methods are reached by reflection, and exceptions thrown inside
 * them are unwrapped and rethrown unchanged.
 */
package com.valbevan.fusionreactor.agent.filter;

import com.valbevan.fusionreactor.agent.classloader.BridgeClassLoader;
import com.valbevan.fusionreactor.agent.classloader.JarPathClassLoader;
import com.valbevan.fusionreactor.agent.utils.ObjectMethodInvoker;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Static servlet to handle the application of a Servlet.
 */
public class FusionReactorStaticServlet {
	private static HashMap<ClassLoader, ObjectMethodInvoker> filter = new HashMap<ClassLoader, ObjectMethodInvoker>();
	/**
	 * Loaded handler classes, keyed by the request's class loader; the javax and jakarta lookups
	 * both read and write this one map.
	 */
	private static HashMap<ClassLoader, Class> servletWrapperMap = new HashMap<ClassLoader, Class>();
	/**
	 * Agent class loader set by init; while it is null no handler is ever built.
	 */
	private static ClassLoader cl = null;

	public static void service(Object request, Object response, Object servlet) throws Throwable {
		ArrayList<Throwable> excep = new ArrayList<Throwable>();
		// The request's class loader picks the cached handler class, so each web application gets
		// a handler class of its own.
		Object servletWrapper = getSerlvetWrapper(request.getClass().getClassLoader(), servlet);
		if (servletWrapper != null) {
			// this should be the normal path, as we should have a matching servletWrapper to deal with this type of servlet.
			Method m = servletWrapper.getClass().getMethod("handle", Class.forName("javax.servlet.ServletRequest", false, servletWrapper.getClass().getClassLoader()),
					Class.forName("javax.servlet.ServletResponse", false, servletWrapper.getClass().getClassLoader()), Object.class);

			// setAccessible lets the reflective call go through even when the handler class itself
			// is not public; the parameter types were resolved in the handler's loader without
			// running their static initializers.
			if (!m.isAccessible()) {
				m.setAccessible(true);
			}
			try {
				m.invoke(servletWrapper, request, response, servlet);
			} catch (InvocationTargetException ite) {
				// InvocationTargetException wraps whatever handle threw; rethrowing its cause
				// gives the caller the handler's or servlet's own exception, and the wrapper is
				// thrown only when it has no cause.
				if (ite.getCause() != null) {
					throw ite.getCause();
				} else {
					throw ite;
				}
			}
		} else {
			// if we do not have a servletWrapper to deal with this then just call the service and it will behave as normal .
			Method m = servlet.getClass().getMethod("service", Class.forName("javax.servlet.ServletRequest", false, servlet.getClass().getClassLoader()),
					Class.forName("javax.servlet.ServletResponse", false, servlet.getClass().getClassLoader()));

			if (!m.isAccessible()) {
				m.setAccessible(true);
			}
			try {
				// Fallback path: calls the servlet's own service(ServletRequest, ServletResponse),
				// with those types resolved in the servlet's loader, so the request runs
				// untouched.
				m.invoke(servlet, request, response);
			} catch (InvocationTargetException ite) {
				if (ite.getCause() != null) {
					throw ite.getCause();
				} else {
					throw ite;
				}
			}
		}
	}

	/**
	 * Returns a new handler instance, or null when init has not run or when loading or
	 * constructing the handler fails for any reason; null makes service fall back to the plain
	 * servlet call.
	 */
	private static Object getSerlvetWrapper(ClassLoader classLoader, Object wrappedServlet) throws Exception {
		if (cl == null) {
			return null;
		}
		try {
			Class servletWrapperClass = servletWrapperMap.get(classLoader);
			if (servletWrapperClass == null) {
				synchronized (servletWrapperMap) {
					servletWrapperClass = servletWrapperMap.get(classLoader);
					// Checked again under the lock so two threads that both missed build and store
					// only one handler class for the same class loader.
					if (servletWrapperClass == null) {
						// The new loader reads classes from the two listed resource paths and is
						// given both the application loader and the agent loader.
						JarPathClassLoader filterClassLoader = new JarPathClassLoader(new String[]{"com.valbevan.fusionreactor.resources/j2eecommon", "com.valbevan.fusionreactor.resources/j2ee"},
								new BridgeClassLoader(classLoader, cl), cl, null);
						servletWrapperClass = filterClassLoader.loadClass("com.valbevan.fusionreactor.j2ee.filter.FusionReactorRequestHandler");
						servletWrapperMap.put(classLoader, servletWrapperClass);
					}
				}
			}
			return servletWrapperClass.getConstructor().newInstance();
		} catch (Throwable t) {
			if (FusionLoggerServiceHook.FR_DEBUG) {
				t.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Same steps as getSerlvetWrapper, but loads the jakarta handler class from the j2eejakarta
	 * resource path.
	 */
	private static Object getSerlvetWrapperJakarta(ClassLoader classLoader, Object wrappedServlet) throws Exception {
		if (cl == null) {
			return null;
		}
		try {
			Class servletWrapperClass = servletWrapperMap.get(classLoader);
			if (servletWrapperClass == null) {
				synchronized (servletWrapperMap) {
					servletWrapperClass = servletWrapperMap.get(classLoader);
					if (servletWrapperClass == null) {
						JarPathClassLoader filterClassLoader = new JarPathClassLoader(new String[]{"com.valbevan.fusionreactor.resources/j2eecommon", "com.valbevan.fusionreactor.resources/j2eejakarta"},
								new BridgeClassLoader(classLoader, cl), cl, null);
						servletWrapperClass = filterClassLoader.loadClass("com.valbevan.fusionreactor.j2ee.jakarta.filter.FusionReactorRequestHandler");
						servletWrapperMap.put(classLoader, servletWrapperClass);
					}
				}
			}
			return servletWrapperClass.getConstructor().newInstance();
		} catch (Throwable t) {
			if (FusionLoggerServiceHook.FR_DEBUG) {
				t.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Called by FrameworkHostManager.init with the agent loader; until then service and setNames
	 * never use a handler.
	 */
	public static void init(ClassLoader agentCL) {
		cl = agentCL;
	}

	/**
	 * Unlike service, does nothing at all when no handler is available, since there is no servlet
	 * method to fall back to.
	 */
	public static void setNames(Object request, Object response, Object servlet) throws Throwable {
		if (cl == null) {
			return;
		}
		Object servletWrapper = getSerlvetWrapper(request.getClass().getClassLoader(), servlet);
		if (servletWrapper != null) {
			// this should be the normal path, as we should have a matching servletWrapper to deal with this type of servlet.
			Method m = servletWrapper.getClass().getMethod("setNames", Class.forName("javax.servlet.ServletRequest", false, servletWrapper.getClass().getClassLoader()),
					Class.forName("javax.servlet.ServletResponse", false, servletWrapper.getClass().getClassLoader()), Object.class);

			if (!m.isAccessible()) {
				m.setAccessible(true);
			}
			try {
				m.invoke(servletWrapper, request, response, servlet);
			} catch (InvocationTargetException ite) {
				if (ite.getCause() != null) {
					throw ite.getCause();
				} else {
					throw ite;
				}
			}
		}
	}

	/**
	 * Jakarta counterpart of service, resolving jakarta.servlet request and response types instead
	 * of the javax ones.
	 */
	public static void serviceJakarta(Object request, Object response, Object servlet) throws Throwable {
		ArrayList<Throwable> excep = new ArrayList<Throwable>();
		Object servletWrapper = getSerlvetWrapperJakarta(request.getClass().getClassLoader(), servlet);
		if (servletWrapper != null) {
			// this should be the normal path, as we should have a matching servletWrapper to deal with this type of servlet.
			Method m = servletWrapper.getClass().getMethod("handle", Class.forName("jakarta.servlet.ServletRequest", false, servletWrapper.getClass().getClassLoader()),
					Class.forName("jakarta.servlet.ServletResponse", false, servletWrapper.getClass().getClassLoader()), Object.class);

			if (!m.isAccessible()) {
				m.setAccessible(true);
			}
			try {
				m.invoke(servletWrapper, request, response, servlet);
			} catch (InvocationTargetException ite) {
				if (ite.getCause() != null) {
					throw ite.getCause();
				} else {
					throw ite;
				}
			}
		} else {
			// if we do not have a servletWrapper to deal with this then just call the service and it will behave as normal .
			Method m = servlet.getClass().getMethod("service", Class.forName("jakarta.servlet.ServletRequest", false, servlet.getClass().getClassLoader()),
					Class.forName("jakarta.servlet.ServletResponse", false, servlet.getClass().getClassLoader()));

			if (!m.isAccessible()) {
				m.setAccessible(true);
			}
			try {
				m.invoke(servlet, request, response);
			} catch (InvocationTargetException ite) {
				if (ite.getCause() != null) {
					throw ite.getCause();
				} else {
					throw ite;
				}
			}
		}
	}

	/**
	 * Jakarta counterpart of setNames, with the same early return when init has not run.
	 */
	public static void setNamesJakarta(Object request, Object response, Object servlet) throws Throwable {
		if (cl == null) {
			return;
		}
		Object servletWrapper = getSerlvetWrapperJakarta(request.getClass().getClassLoader(), servlet);
		if (servletWrapper != null) {
			// this should be the normal path, as we should have a matching servletWrapper to deal with this type of servlet.
			Method m = servletWrapper.getClass().getMethod("setNames", Class.forName("jakarta.servlet.ServletRequest", false, servletWrapper.getClass().getClassLoader()),
					Class.forName("jakarta.servlet.ServletResponse", false, servletWrapper.getClass().getClassLoader()), Object.class);

			if (!m.isAccessible()) {
				m.setAccessible(true);
			}
			try {
				m.invoke(servletWrapper, request, response, servlet);
			} catch (InvocationTargetException ite) {
				if (ite.getCause() != null) {
					throw ite.getCause();
				} else {
					throw ite;
				}
			}
		}
	}
}
