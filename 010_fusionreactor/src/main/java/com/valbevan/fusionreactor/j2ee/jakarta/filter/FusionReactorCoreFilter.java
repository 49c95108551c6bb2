package com.valbevan.fusionreactor.j2ee.jakarta.filter;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;

/**
 * Core Filter used a FrontEnd by FusionReactor to be able to capture servlet
 * requests.
 * <p>
 * This class is used as FrontEnd for all of FusionReactor's capture mechanisms.
 * <p>
 * WARNING: Much of the logic should be contained with FusionReactorRequestHandler.
 * This is so that the logic can be reused between various FrontEnds, such as Filter and Servlet.
 *
 */
public class FusionReactorCoreFilter extends FusionReactorRequestHandler implements Filter {

	/**
	 * All capture logic is inherited from the handler, so the filter only forwards to it.
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
			ServletException {
		handle(request, response, chain);
	}

	/**
	 * No filter state is held, so init and destroy have nothing to do.
	 */
	public void destroy() {

	}

	public void init(FilterConfig filterConfig) throws ServletException {
	}

}
