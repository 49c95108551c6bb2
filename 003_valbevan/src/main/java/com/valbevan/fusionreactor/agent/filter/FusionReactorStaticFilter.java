/*
 * Sends a servlet filter-chain call through a wrapper chain class that is loaded once for each
 * web-application class loader. Everything goes through reflection, so no servlet API is needed at
 * compile time. doFilter asks getFilterChain for a wrapper around the container's chain. If it
 * gets one, it calls the wrapper's doFilter; if not, it calls the original chain's doFilter.
 * Wrapper classes are cached weakly per loader. init must set the agent loader before the first
 * call, because every JarPathClassLoader created here is given that loader.
 */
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

public class FusionReactorStaticFilter {

	/**
	 * Per-loader cache of a core filter instance paired with its doFilter method. getFilter fills
	 * it while holding a lock on this map.
	 */
	private static HashMap<ClassLoader, ObjectMethodInvoker> filter = new HashMap<ClassLoader, ObjectMethodInvoker>();
	/**
	 * Keys are weak, and each value holds its class only through a WeakReference, so the cached
	 * class does not keep its own key loader reachable. The synchronized wrapper guards single get
	 * and put calls, and getFilterChain also locks the map so each class is built only once.
	 */
	private static Map<ClassLoader, WeakReference<Class>> filterChainMap = Collections.synchronizedMap(new WeakHashMap<ClassLoader, WeakReference<Class>>());

	/**
	 * Returns null both when there is no entry and when the weakly held class has already been
	 * collected, so callers rebuild the class in either case.
	 */
	private static Class cachedFilterChainClass(ClassLoader classLoader) {
		WeakReference<Class> ref = filterChainMap.get(classLoader);
		return ref == null ? null : ref.get();
	}
	/**
	 * Set by init and null until then.
	 */
	private static ClassLoader agentClassLoader = null;

	/**
	 * Parameters are typed as Object so this compiles without servlet types. The request's class
	 * loader picks the cached wrapper class, and preFilters is passed empty into the wrapper's
	 * constructor.
	 */
	public static void doFilter(Object request, Object response, Object filterChain) throws Throwable {
		List preFilters = new ArrayList();
		Object wrappedFilterChain = FusionReactorStaticFilter.getFilterChain(request.getClass().getClassLoader(), filterChain, preFilters);
		if(wrappedFilterChain != null) {
			// great we wrapped
			Method doFilterMethod = wrappedFilterChain.getClass().getMethod("doFilter", Class.forName("javax.servlet.ServletRequest", false, wrappedFilterChain.getClass().getClassLoader()), Class.forName("javax.servlet.ServletResponse", false, wrappedFilterChain.getClass().getClassLoader()));
			// setAccessible lets the reflective call reach the public doFilter even when the
			// wrapper class itself is not public.
			if(!doFilterMethod.isAccessible()){
				doFilterMethod.setAccessible(true);
			}
			try{
			// Returning here keeps the original chain below from running a second time.
			doFilterMethod.invoke(wrappedFilterChain, request, response);
			return;
			}catch(InvocationTargetException ite) {
				// Unwraps the reflective wrapper so callers see the chain's own exception, for
				// example an IOException. A wrapper with no cause is rethrown unchanged.
				if(ite.getCause() != null)
					throw ite.getCause();
				throw ite;
			}
		}
		// either we couldnt wrap, or we dont need to 
		// lets use orig fc
		Method doFilterMethod = filterChain.getClass().getMethod("doFilter", Class.forName("javax.servlet.ServletRequest", false, filterChain.getClass().getClassLoader()), Class.forName("javax.servlet.ServletResponse", false, filterChain.getClass().getClassLoader()));
		// Fallback path, reached when getFilterChain returned null. The servlet interfaces are
		// resolved through the chain's own loader so the parameter types match its method.
		if(!doFilterMethod.isAccessible()){
			doFilterMethod.setAccessible(true);
		}	
		try{
		doFilterMethod.invoke(filterChain, request, response);
		} catch(InvocationTargetException ite) {
			if(ite.getCause() != null)
				throw ite.getCause();
			throw ite;
		}
	}

	/**
	 * Builds one core filter per loader on first use. It creates a JarPathClassLoader over the
	 * j2ee resources, makes a new instance, calls agentInit once, then stores the three-argument
	 * doFilter in an ObjectMethodInvoker. Any reflection failure propagates to the caller.
	 */
	private static ObjectMethodInvoker getFilter(ClassLoader classLoader) throws Exception {
		ObjectMethodInvoker invoker = filter.get(classLoader);
		if(invoker == null){
			synchronized(filter){
				// Read again under the lock, because another thread may have stored an invoker
				// between the first check and taking the lock.
				invoker = filter.get(classLoader);
				if(invoker == null){
					// Unlike getFilterChain, no bridge to the caller's loader is built here; both
					// loader arguments are agentClassLoader.
					JarPathClassLoader filterClassLoader = new JarPathClassLoader("com.valbevan.fusionreactor.resources/j2ee", agentClassLoader, agentClassLoader);
					Class fusionReactorFilter = filterClassLoader.loadClass("com.valbevan.fusionreactor.j2ee.filter.FusionReactorCoreFilter");
					Method agentInitMethod = fusionReactorFilter.getDeclaredMethod("agentInit", (Class[]) null);
					if(agentInitMethod != null){
						if(!agentInitMethod.isAccessible()){
							agentInitMethod.setAccessible(true);
						}
						Object fusionReactorFilterInstance = fusionReactorFilter.newInstance();
						// agentInit runs before the invoker is cached, so if it throws no entry is
						// stored and the next call tries again.
						agentInitMethod.invoke(fusionReactorFilterInstance, (Object[]) null);
					
						Method doFilterMethod = fusionReactorFilter.getDeclaredMethod("doFilter", Class.forName("javax.servlet.ServletRequest", false, filterClassLoader), Class.forName("javax.servlet.ServletResponse", false, filterClassLoader), Class.forName("javax.servlet.FilterChain", false, filterClassLoader));
						if(doFilterMethod != null && !doFilterMethod.isAccessible()){
							doFilterMethod.setAccessible(true);
						}
						if(doFilterMethod != null){
							invoker = new ObjectMethodInvoker(fusionReactorFilterInstance, doFilterMethod);
							filter.put(classLoader, invoker);
						}
						else{
							throw new Exception("FusionReactor doFilter failed to find the doFilter method on the filter");
						}
					}
				}
			}
		}
		return invoker;
	}

	/**
	 * Returns a new wrapper around the container chain on every call, or null on any failure,
	 * which makes doFilter fall back to the original chain. The wrapper class is loaded once per
	 * application loader, through a JarPathClassLoader whose parent is a BridgeClassLoader built
	 * from that loader and the agent loader.
	 */
	private static Object getFilterChain(ClassLoader classLoader, Object wrappedFilterChain, List preFilters) throws Exception {
		try {
			Class filterChainClass = cachedFilterChainClass(classLoader);
			if(filterChainClass == null) {
				synchronized(filterChainMap) {
					// Checked again inside the lock so two threads starting at the same time do
					// not each load their own copy of the class.
					filterChainClass = cachedFilterChainClass(classLoader);
					if(filterChainClass == null) {
						JarPathClassLoader filterClassLoader = new JarPathClassLoader("com.valbevan.fusionreactor.resources/j2ee", new BridgeClassLoader(classLoader, agentClassLoader), agentClassLoader);
						filterChainClass = filterClassLoader.loadClass("com.valbevan.fusionreactor.j2ee.filterchain.WrappedFilterChain");
						filterChainMap.put(classLoader, new WeakReference<Class>(filterChainClass));
					}
				}
			}
			// Construction happens outside the lock and needs a public (Object, List) constructor.
			// A missing constructor, or one that throws, also ends in the catch and yields null.
			return filterChainClass.getConstructor(Object.class, List.class).newInstance(wrappedFilterChain, preFilters);
			
		} catch(Throwable t) {
			// Failures stay silent unless the _FR_DEBUG system property is set, in which case the
			// stack trace is printed.
			if(System.getProperty("_FR_DEBUG") != null) t.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Must run before the first doFilter, or the loaders created earlier are given a null agent
	 * loader.
	 */
	public static void init(ClassLoader agentCL) {
		agentClassLoader = agentCL;
	}

	/**
	 * Passes the filter config to the servlet variant in the servlet argument's place. It catches
	 * every Throwable, so a naming failure never reaches the caller.
	 */
	public static void setNames(Object request, Object response, Object filterConfig) {
		try {
			FusionReactorStaticServlet.setNames(request, response, filterConfig);
		} catch(Throwable t) {
			if(System.getProperty("_FR_DEBUG") != null) t.printStackTrace();
		}
		
	}
}
