/*
 * Runs a request first through a shared core filter and any pre-filters, then through a container
 * filter chain held as a plain Object, calling each one's doFilter by reflection. Each call to
 * doFilter removes the head of the filter list and invokes that filter with this object as its
 * chain, so a filter that continues the chain re-enters doFilter and reaches the next entry. Once
 * the list is empty, the wrapped chain runs and transaction and application names are read from
 * request attributes. Reflection failures become ServletException, while a ServletException or
 * IOException thrown by a filter is rethrown unwrapped.
 */
package com.valbevan.fusionreactor.j2ee.jakarta.filterchain;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.service.IApplicationNamingService;
import com.valbevan.apm.transit.service.ITransactionNamingService;
import com.valbevan.apm.transit.txn.ApplicationName;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.j2ee.jakarta.filter.FusionReactorCoreFilter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

public class WrappedFilterChain implements FilterChain{

	/**
	 * Static, so every chain instance starts with the same filter object.
	 */
	public static final FusionReactorCoreFilter fusionReactorFilter = new FusionReactorCoreFilter();

	/**
	 * Filters still to run; entries are removed as the chain advances, so the list shrinks with
	 * each nested call.
	 */
	private final LinkedList<Object> filters = new LinkedList<Object>();

	/**
	 * Typed as Object and called by reflection, so its doFilter is matched against servlet types
	 * loaded from its own class loader.
	 */
	private final Object wrappedFilterChain;

	public WrappedFilterChain( Object wrappedFilterChain, List preFilters ) {
		this.wrappedFilterChain = wrappedFilterChain;
		// Added before the pre-filters, so the core filter always runs first and the pre-filters
		// follow in list order.
		filters.add(fusionReactorFilter);
		// A null list means no pre-filters; each element needs a doFilter(request, response,
		// chain) method somewhere in its class hierarchy.
		if( preFilters != null )
			filters.addAll(preFilters);
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response ) throws IOException, ServletException {
		if( !filters.isEmpty() ) {
			try {
				// Removing before invoking means a filter that calls chain.doFilter gets the next
				// entry rather than itself; with the core filter and two pre-filters, the fourth
				// nested call reaches the wrapped chain.
				Object filter = filters.removeFirst();
				// The servlet types are resolved through the filter's own class loader so the
				// signature matches what that filter was compiled against. The lookup walks the
				// filter's class and its superclasses, so an inherited doFilter is found too.
				Method doFilterMethod = findDoFilter(filter.getClass(),
						Class.forName("jakarta.servlet.ServletRequest", false, filter.getClass().getClassLoader()),
						Class.forName("jakarta.servlet.ServletResponse", false, filter.getClass().getClassLoader()),
						Class.forName("jakarta.servlet.FilterChain", false, filter.getClass().getClassLoader()));
				// Lets filters whose class or method is not public still be invoked.
				if( !doFilterMethod.isAccessible() )
					doFilterMethod.setAccessible(true);
				doFilterMethod.invoke(filter, request, response, this);
			} catch ( java.lang.IllegalArgumentException e ) {
				throw new ServletException(e);
			} catch ( java.lang.SecurityException e ) {
				throw new ServletException(e);
			} catch (java.lang.IllegalAccessException e ) {
				throw new ServletException(e);
			} catch ( InvocationTargetException ite ) {
				// The filter's own exception arrives wrapped in InvocationTargetException and is
				// unwrapped here.
				if( ite.getCause() != null ) {
					if (ite.getCause() instanceof ServletException) {
						// The error attribute is set before rethrowing so container error handling
						// can see the original exception.
						request.setAttribute("jakarta.servlet.error.exception", ite.getCause());
						throw (ServletException)ite.getCause();
					} else if( ite.getCause() instanceof IOException ) {
						throw (IOException)(ite.getCause());
					} else {
						// Runtime exceptions, errors and other checked exceptions are wrapped,
						// keeping their message.
						throw new ServletException(ite.getCause().getMessage(), ite.getCause());
					}
				} else {
					throw new ServletException(ite);
				}
			} catch (NoSuchMethodException e) {
				throw new ServletException(e);
			} catch (ClassNotFoundException e) {
				throw new ServletException(e);
			}
		} else {
			try {
				// The container chain is looked up with only request and response parameters,
				// matching FilterChain.doFilter.
				Method doFilterMethod = findDoFilter(wrappedFilterChain.getClass(),
						Class.forName("jakarta.servlet.ServletRequest", false, wrappedFilterChain.getClass().getClassLoader()),
						Class.forName("jakarta.servlet.ServletResponse", false, wrappedFilterChain.getClass().getClassLoader()));
				if( !doFilterMethod.isAccessible() )
					doFilterMethod.setAccessible(true);
				doFilterMethod.invoke(wrappedFilterChain, request, response);
				// Runs only after the wrapped chain returns normally, so attributes set by any
				// filter along the way are visible; if the chain throws, no names are set.
				setTransactionNames(request, response);
			} catch ( java.lang.IllegalArgumentException e ) {
				throw new ServletException(e);
			} catch ( java.lang.SecurityException e ) {
				throw new ServletException(e);
			} catch (java.lang.IllegalAccessException e ) {
				throw new ServletException(e);
			}  catch ( InvocationTargetException ite ) {
				if( ite.getCause() != null ) {
					if (ite.getCause() instanceof ServletException) {
						request.setAttribute("jakarta.servlet.error.exception", ite.getCause());
						throw (ServletException)ite.getCause();
					} else if( ite.getCause() instanceof IOException ) {
						throw (IOException)(ite.getCause());
					} else {
						throw new ServletException(ite.getCause().getMessage(), ite.getCause());
					}
				} else {
					throw new ServletException(ite);
				}
			} catch (NoSuchMethodException e) {
				throw new ServletException(e);
			} catch (ClassNotFoundException e) {
				throw new ServletException(e);
			}
		}
	}

	/**
	 * Searches the class and then each superclass, using getDeclaredMethod so non-public methods
	 * are found; interfaces are not searched.
	 */
	private static Method findDoFilter(Class<?> type, Class<?>... parameterTypes) throws NoSuchMethodException {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredMethod("doFilter", parameterTypes);
			} catch (NoSuchMethodException e) {
				// not declared here; try the superclass
			}
		}
		throw new NoSuchMethodException(type.getName() + ".doFilter");
	}

	/**
	 * Set the transaction / application names on the agent - based on request attributes that may be set in a pre-filter
	 *
	 * @param request  the request for this transaction
	 * @param response the response for this transaction
	 */
	private void setTransactionNames(ServletRequest request, ServletResponse response) {
		// When no agent transit is available, naming is skipped entirely.
		final ITransit transit = AgentImplementationHook.getTransit();
		if (transit == null) {
			return;
		}

		final ITransactionNamingService transactionNamingService = transit.getTransactionNamingService();
		final Object transactionNameAttribute = request.getAttribute("fr.transaction.name");
		// String.valueOf lets an attribute of any type name the transaction, but only when auto
		// naming is enabled.
		if (transactionNamingService.isAutoNamingEnabled() && transactionNameAttribute != null) {
			transactionNamingService.setTransactionName(String.valueOf(transactionNameAttribute), TransactionName.Source.REQUESTATTRIBUTE);
		}

		final IApplicationNamingService applicationNamingService = transit.getApplicationNamingService();
		final Object applicationNameAttribute = request.getAttribute("fr.application.name");
		if (applicationNamingService.isAutoNamingEnabled() && applicationNameAttribute != null) {
			applicationNamingService.setApplicationName(String.valueOf(applicationNameAttribute), ApplicationName.Source.REQUESTATTRIBUTE);
		}
	}
}
