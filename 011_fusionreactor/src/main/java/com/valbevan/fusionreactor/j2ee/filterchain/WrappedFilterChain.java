/*
 * Runs a request through one shared core filter and a list of extra filters, then hands it to an
 * underlying filter chain, calling each of them through reflection. The filters form a queue that
 * is used up as it goes: each doFilter call removes the head filter and invokes its doFilter with
 * this object as the chain, so a filter that calls chain.doFilter moves on to the next one. Once
 * the queue is empty, the wrapped chain's two-argument doFilter is invoked, and then request
 * attributes are copied into transaction and application names. Reflection failures become
 * ServletExceptions, while a ServletException or IOException thrown by the target is rethrown as
 * it is. Because the queue is consumed, each filter runs at most once per instance.
 */
package com.valbevan.fusionreactor.j2ee.filterchain;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.service.IApplicationNamingService;
import com.valbevan.apm.transit.service.ITransactionNamingService;
import com.valbevan.apm.transit.txn.ApplicationName;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.j2ee.filter.FusionReactorCoreFilter;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * A FilterChain implementation that is used when FusionReactor needs to add itself to a pre existing web.xml based filter chain This implementation is considered slower as it relies on reflection to call in and out of doFilter methods for the filters configured in the web.xml
 * 
 */
@SuppressWarnings("unchecked")
public class WrappedFilterChain implements FilterChain
{
	/**
	 * One static instance is shared by every chain, and it is always the first entry queued.
	 */
	public static final FusionReactorCoreFilter fusionReactorFilter = new FusionReactorCoreFilter();
	
	/**
	 * Holds the filters still to run, typed as Object and called reflectively. doFilter consumes
	 * the queue from the front.
	 */
	private final LinkedList<Object> filters = new LinkedList<Object>();
	private final Object wrappedFilterChain;

	/**
	 * preFilters is a raw list and may be null, in which case only the core filter runs before the
	 * wrapped chain. Queue order is the core filter first, then the pre-filters in list order.
	 */
	public WrappedFilterChain(Object wrappedFilterChain, List preFilters)
	{
		this.wrappedFilterChain = wrappedFilterChain;

		filters.add(fusionReactorFilter);		
		if(preFilters != null)
		{
			filters.addAll(preFilters);
		}
	}

	/* (non-Javadoc)
	 * @see javax.servlet.FilterChain#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse)
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException
	{		
		// Example with two pre-filters: the first call runs the core filter, whose call back into
		// this chain runs the first pre-filter, and so on, so the fourth nested call reaches the
		// wrapped chain.
		if (!filters.isEmpty())
		{
			try
			{
				// The filter is removed before it is invoked, so its call back into this chain
				// sees the next entry rather than running the same filter again.
				Object filter = filters.removeFirst();
				// The parameter types are loaded through the filter's own class loader, because
				// javax.servlet may be loaded separately from this class's copy and would not
				// match. The lookup also searches superclasses, so an inherited doFilter is found.
				Method doFilterMethod = findDoFilter(filter.getClass(), new Class[] { Class.forName("javax.servlet.ServletRequest", false, filter.getClass().getClassLoader()), Class.forName("javax.servlet.ServletResponse", false, filter.getClass().getClassLoader()), Class.forName("javax.servlet.FilterChain", false, filter.getClass().getClassLoader()) });
				// getDeclaredMethod also finds non-public methods, and setAccessible lets those be
				// invoked.
				if (!doFilterMethod.isAccessible())
				{
					doFilterMethod.setAccessible(true);
				}
				// Passing this as the FilterChain argument is what keeps later filters and the
				// wrapped chain routed through this queue.
				doFilterMethod.invoke(filter, new Object[] { request, response, this });
			}
			catch (IllegalArgumentException e)
			{
				throw new ServletException(e);
			}
			catch (SecurityException e)
			{
				throw new ServletException(e);
			}
			catch (IllegalAccessException e)
			{
				throw new ServletException(e);
			}
			catch (InvocationTargetException ite)
			{
				// The exception thrown by the target arrives wrapped in InvocationTargetException,
				// so it is unwrapped here and rethrown with its original type where the signature
				// allows.
				if (ite.getCause() != null)
				{
					if (ite.getCause() instanceof ServletException)
					{
						// Sets the standard servlet error attribute before rethrowing, so error
						// handling further out can see the original exception.
						request.setAttribute("javax.servlet.error.exception", ite.getCause());
						throw (ServletException) ite.getCause();
					}
					else if (ite.getCause() instanceof IOException)
					{
						throw (IOException) ite.getCause();
					}
					else
					{
						// Any other cause, including runtime exceptions and errors, is wrapped
						// with the cause's own message.
						throw new ServletException(ite.getCause().getMessage(), ite.getCause());
					}
				}
				else
				{
					throw new ServletException(ite);
				}
			}
			catch (NoSuchMethodException e)
			{
				throw new ServletException(e);
			}
			catch (ClassNotFoundException e)
			{
				throw new ServletException(e);
			}
		}
		else
		{
			try
			{
				// Same lookup as for a filter, but for the two-argument doFilter of the wrapped
				// chain, with the parameter types resolved through that chain's class loader.
				Method doFilterMethod = findDoFilter(wrappedFilterChain.getClass(), new Class[] { Class.forName("javax.servlet.ServletRequest", false, wrappedFilterChain.getClass().getClassLoader()), Class.forName("javax.servlet.ServletResponse", false, wrappedFilterChain.getClass().getClassLoader()) });
				if (!doFilterMethod.isAccessible())
				{
					doFilterMethod.setAccessible(true);
				}
				doFilterMethod.invoke(wrappedFilterChain, new Object[] { request, response });
				// Runs only after the wrapped chain returns normally, so attributes set while the
				// request was handled are visible. It is skipped when the chain throws.
				setTransactionNames(request, response);
			}
			catch (IllegalArgumentException e)
			{
				throw new ServletException(e);
			}
			catch (SecurityException e)
			{
				throw new ServletException(e);
			}
			catch (IllegalAccessException e)
			{
				throw new ServletException(e);
			}
			catch (InvocationTargetException ite)
			{
				if (ite.getCause() != null)
				{
					if (ite.getCause() instanceof ServletException)
					{
						request.setAttribute("javax.servlet.error.exception", ite.getCause());
						throw (ServletException) ite.getCause();
					}
					else if (ite.getCause() instanceof IOException)
					{
						throw (IOException) ite.getCause();
					}
					else
					{
						throw new ServletException(ite.getCause().getMessage(), ite.getCause());
					}
				}
				else
				{
					throw new ServletException(ite);
				}
			}
			catch (NoSuchMethodException e)
			{
				throw new ServletException(e);
			}
			catch (ClassNotFoundException e)
			{
				throw new ServletException(e);
			}

		}
	}

	/**
	 * Walks from the given class up through its superclasses only, not interfaces, and returns the
	 * first matching declaration. If none matches, it throws NoSuchMethodException naming the
	 * starting class.
	 */
	private static Method findDoFilter(Class type, Class[] params) throws NoSuchMethodException
	{
		for (Class c = type; c != null; c = c.getSuperclass())
		{
			try
			{
				return c.getDeclaredMethod("doFilter", params);
			}
			catch (NoSuchMethodException e)
			{
				// not declared here; try the superclass
			}
		}
		throw new NoSuchMethodException(type.getName() + ".doFilter");
	}
	
	/**
	 * Does nothing when no agent transit is available. Each name is set only when its service has
	 * auto naming enabled and the request attribute is present, and the value is converted with
	 * String.valueOf.
	 */
	private void setTransactionNames(ServletRequest req, ServletResponse res)
	{
		ITransit transit = AgentImplementationHook.getTransit();

		if (transit == null)
			return;

		ITransactionNamingService transactionNamingService = transit.getTransactionNamingService();
		Object transactionName = req.getAttribute("fr.transaction.name");
		if (transactionNamingService.isAutoNamingEnabled() && transactionName != null )
		{
			transactionNamingService.setTransactionName(String.valueOf(transactionName), TransactionName.Source.REQUESTATTRIBUTE);
		}

		IApplicationNamingService applicationNamingService = transit.getApplicationNamingService();
		Object applicationName = req.getAttribute("fr.application.name");
		if (applicationNamingService.isAutoNamingEnabled() && applicationName != null)
		{
			applicationNamingService.setApplicationName(String.valueOf(applicationName), ApplicationName.Source.REQUESTATTRIBUTE);
		}
	}
}
