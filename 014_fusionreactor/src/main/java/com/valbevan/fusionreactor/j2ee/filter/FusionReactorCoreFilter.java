package com.valbevan.fusionreactor.j2ee.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Core Filter used a FrontEnd by FusionReactor to be able to capture servlet
 * requests.
 * <p>
 * This class is used as FrontEnd for all of FusionReactor's capture mechanisms. The agent puts one
 * instance at the head of every woven filter chain (see
 * {@link com.valbevan.fusionreactor.j2ee.filterchain.WrappedFilterChain}).
 * <p>
 * WARNING: Much of the logic should be contained with FusionReactorRequestHandler.
 * This is so that the logic can be reused between various FrontEnds, such as Filter and Servlet.
 */
public class FusionReactorCoreFilter extends FusionReactorRequestHandler implements Filter {

	/**
	 * All capture logic is inherited from the handler, so the filter only forwards to it. The
	 * method is declared here, not inherited, because the wrapped chain looks it up with
	 * getDeclaredMethod.
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
			ServletException {
		handle(request, response, chain);
	}

	/**
	 * Called reflectively by the agent's static filter once it has created the instance. The handler
	 * reads its configuration on the first request it sees, so there is nothing to prepare here.
	 */
	void agentInit() {
	}

	/**
	 * No filter state is held, so init and destroy have nothing to do.
	 */
	public void destroy() {
	}

	public void init(FilterConfig filterConfig) throws ServletException {
	}

}
