/*
 * Runs a request through a list of filters placed ahead of a container's own filter chain, then
 * hands off to that chain. The list starts with one shared core filter, followed by any extra
 * filters. Each doFilter call removes the next filter and invokes its doFilter by reflection,
 * passing this object as the chain, so a filter moves on by calling back in. Once the list is
 * empty, the wrapped chain's two-argument doFilter runs. The list is used up as it goes, so an
 * instance serves one pass through the chain.
 */
package com.valbevan.fusionreactor.j2ee.filterchain;

import com.valbevan.fusionreactor.j2ee.filter.FusionReactorCoreFilter;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class WrappedFilterChain implements FilterChain {

    /**
     * Created once in the static block and placed at the head of every chain the public
     * constructor builds, so all chains share this one instance.
     */
    public static FusionReactorCoreFilter fusionReactorFilter = null;

    private LinkedList filters = new LinkedList();
    /**
     * The container's chain, held as Object and reached only by reflection; it runs after the last
     * listed filter.
     */
    Object wrappedFilterChain = null;

    static {
	fusionReactorFilter = new FusionReactorCoreFilter();
    }

    private WrappedFilterChain() {

    }
    
    public WrappedFilterChain(Object wrappedFilterChain, List preFilters) {
    this.wrappedFilterChain = wrappedFilterChain;
	this.filters.add(fusionReactorFilter);
	if (preFilters != null) {
	    this.filters.addAll(preFilters);
	}
    }

    public void doFilter(ServletRequest request, ServletResponse response)
	    throws IOException, ServletException {
	try {
	    // On an empty list this throws NoSuchElementException, and that is how control passes to
	    // the wrapped chain below. The same exception thrown inside a filter arrives wrapped in
	    // InvocationTargetException, so it is not taken as the end of the list.
	    Object filter = filters.removeFirst();
	    // The servlet types are resolved through the filter's own class loader, so the method is
	    // found even when the filter sees a different copy of javax.servlet. The lookup also
	    // searches superclasses, so an inherited doFilter is found.
	    Method doFilterMethod = findDoFilter(filter
		    .getClass(),
			    new Class[] {
				    Class.forName("javax.servlet.ServletRequest",
					    false, filter.getClass()
						    .getClassLoader()),
				    Class.forName("javax.servlet.ServletResponse",
					    false, filter.getClass()
						    .getClassLoader()),
				    Class.forName("javax.servlet.FilterChain",
					    false, filter.getClass()
						    .getClassLoader()) });
	    // The method found may be non-public, because the lookup uses getDeclaredMethod.
	    if (!doFilterMethod.isAccessible()) {
		doFilterMethod.setAccessible(true);
	    }
	    doFilterMethod.invoke(filter, request, response, this);
	} catch (NoSuchElementException nsee) {
	    try {
		Method doFilterMethod = findDoFilter(wrappedFilterChain
			.getClass(),
				new Class[] {
					Class.forName(
						"javax.servlet.ServletRequest",
						false, wrappedFilterChain.getClass()
								.getClassLoader()),
					Class.forName(
						"javax.servlet.ServletResponse",
						false, wrappedFilterChain.getClass()
								.getClassLoader()) });
		if (!doFilterMethod.isAccessible()) {
		    doFilterMethod.setAccessible(true);
		}
		doFilterMethod.invoke(wrappedFilterChain, request, response);
	    } catch (IllegalArgumentException e) {
		throw new ServletException(e);
	    } catch (SecurityException e) {
		throw new ServletException(e);
	    } catch (IllegalAccessException e) {
		throw new ServletException(e);
	    } catch (InvocationTargetException ite) {
		// Same unwrapping as for a filter, applied to failures of the wrapped chain.
		if (ite.getCause() != null) {
		    if (ite.getCause() instanceof ServletException) {
			request.setAttribute(
				"javax.servlet.error.exception", ite.getCause());
			throw (ServletException) ite.getCause();
		    }
		    if (ite.getCause() instanceof IOException) {
			throw (IOException) ite.getCause();
		    }
		    throw new ServletException(ite.getCause().getMessage(),
			    ite.getCause());
		}
		throw new ServletException(ite);
	    } catch (NoSuchMethodException e) {
		throw new ServletException(e);
	    } catch (ClassNotFoundException e) {
		throw new ServletException(e);
	    }
	} catch (IllegalArgumentException e) {
	    throw new ServletException(e);
	} catch (SecurityException e) {
	    throw new ServletException(e);
	} catch (IllegalAccessException e) {
	    throw new ServletException(e);
	} catch (InvocationTargetException ite) {
	    // Unwraps what the filter threw. A ServletException is stored as the request's error
	    // exception attribute and rethrown unchanged, and an IOException is rethrown unchanged.
	    // Any other cause is wrapped in a ServletException that keeps its message.
	    if (ite.getCause() != null) {
		if (ite.getCause() instanceof ServletException) {
		    request.setAttribute("javax.servlet.error.exception", ite
			    .getCause());
		    throw (ServletException) ite.getCause();
		}
		if (ite.getCause() instanceof IOException) {
		    throw (IOException) ite.getCause();
		}
		throw new ServletException(ite.getCause().getMessage(), ite
			.getCause());
	    }
	    throw new ServletException(ite);
	} catch (NoSuchMethodException e) {
	    throw new ServletException(e);
	} catch (ClassNotFoundException e) {
	    throw new ServletException(e);
	}
    }

    /**
     * Walks from type up through its superclasses and returns the first doFilter declared with
     * exactly these parameter types, public or not. If no class declares it, throws
     * NoSuchMethodException naming the starting class.
     */
    private static Method findDoFilter(Class type, Class[] params)
	    throws NoSuchMethodException {
	for (Class c = type; c != null; c = c.getSuperclass()) {
	    try {
		return c.getDeclaredMethod("doFilter", params);
	    } catch (NoSuchMethodException e) {
		// keep searching the superclass
	    }
	}
	throw new NoSuchMethodException(type.getName() + ".doFilter");
    }

    /**
     * Joins the elements' text with a newline after each, so an empty array gives an empty string.
     */
    private String stackTraceAsString(StackTraceElement[] stackTrace) {
	String trace = "";
	for (StackTraceElement line : stackTrace) {
	    trace += line.toString() + "\n";
	}
	return trace;
    }

}
