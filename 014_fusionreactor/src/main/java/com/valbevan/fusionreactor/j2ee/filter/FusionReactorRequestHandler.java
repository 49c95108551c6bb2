/*
 * Intercepts servlet requests for a monitoring agent and decides, per request, whether to pass it
 * on untouched, serve one of the agent's own URIs, or track it as a transaction. handle is the
 * entry point: it runs Configuration.setup once, then routes through doFusionRequest to either the
 * command processor, a 404, doHttpServletRequest or straight to doNext. For a tracked request it
 * wraps the request and response in proxies and a FusionRequest, calls the chain with them, maps
 * failures to response statuses, and in a chain of finally blocks finishes the tracking, the
 * proxies and the log. The static flags and uemSuffix are shared by every instance and steer this
 * routing. setNames is a separate path that reports application and transaction names gathered
 * from request attributes, init parameters and the servlet context.
 */
package com.valbevan.fusionreactor.j2ee.filter;

import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.gate.GateException;
import com.valbevan.apm.transit.api.gate.GateTimeoutException;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.service.IApplicationNamingService;
import com.valbevan.apm.transit.service.ITransactionNamingService;
import com.valbevan.apm.transit.txn.ApplicationName;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.j2ee.config.BaseConfiguration;
import com.valbevan.fusionreactor.j2ee.config.Configuration;
import com.valbevan.fusionreactor.j2ee.core.FusionReactor;
import com.valbevan.fusionreactor.j2ee.core.FusionRequest;
import com.valbevan.fusionreactor.j2ee.filter.softkill.FusionReactorSoftKillError;
import com.valbevan.fusionreactor.j2ee.filter.surrogate.FusionReactorServletReponseProxy;
import com.valbevan.fusionreactor.j2ee.filter.surrogate.FusionReactorServletRequestProxy;
import com.valbevan.fusionreactor.j2ee.filter.surrogate.FusionReactorServletResponseInterposer;
import com.valbevan.fusionreactor.osgi.common.FusionReactorMessager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FusionReactorRequestHandler {

	public static final String FR_TRANSACTION_NAME = "fr.transaction.name";
	public static final String FR_APPLICATION_NAME = "fr.application.name";

	/**
	 * Shared by all instances; handle does no agent work while all three of these flags are false.
	 */
	public static boolean active = false;
	public static boolean j2eeActive = false;
	public static boolean uemActive = false;
	/**
	 * While this is null, isUemRequest is false for every URI.
	 */
	private static String uemSuffix = null;
	
	public static boolean isActive() {
		return active;
	}
	public static void setActive(boolean active) {
		FusionReactorRequestHandler.active=active;
	}
	public static boolean isJ2eeActive(){
		return j2eeActive;
	}
	public static void setJ2eeActive(boolean j2eeActive) {
		FusionReactorRequestHandler.j2eeActive=j2eeActive;
	}
	public static boolean isUemActive(){
		return uemActive;
	}	
	public static void setUemActive(boolean uemActive) {
		FusionReactorRequestHandler.uemActive=uemActive;
	}	
	public static String getUemSuffix() {
		return uemSuffix;
	}
	public static void setUemSuffix(String uemSuffix) {
		FusionReactorRequestHandler.uemSuffix = uemSuffix;
	}	
	
	
	
	/**
	 * Lock for init; handle and setNames test waitForInit outside the lock, and init tests it
	 * again inside, so setup runs at most once.
	 */
	private static final Object someObject = new Object();
	private static boolean waitForInit = true;

	/**
	 * A failing Configuration.setup is swallowed (printed only in debug), and the finally still
	 * clears waitForInit, so a failed setup is not retried on later requests.
	 */
	private void init() {
		

		synchronized (someObject) {
			if (waitForInit) {
				try {
					Configuration.setup();
				} catch (Throwable t) {
					if (FusionLoggerServiceHook.FR_DEBUG) {
						t.printStackTrace();
					}
				} finally {
					waitForInit = false;
				}
			}
		}
	}
	
	private void doFusionRequest(HttpServletRequest request, HttpServletResponse response, Object chain) throws IOException, ServletException{
		
			BaseConfiguration config=Configuration.getConfiguration();
			
			// Agent and metrics URIs never reach the application: they are served when
			// isFusionRequest allows it and otherwise answered with 404.
			if (isFusionReactorRequest(request.getRequestURI()) || isMetricsRequest(request.getRequestURI())){
				if(isFusionRequest(request.getRequestURI())){
					try{
						request.setAttribute("__fusionreactor_external", "true");
						FusionReactorMessager.message("universalcommandprocessor", "serve", new Object[]{request,response} );
					}finally
					{
						// Set in the finally so the request is marked handled even when serving it
						// throws.
						request.setAttribute("__FusionReactor_handled", "true");
					}
				}
				else{
					response.sendError(404);
				}
			}else if(isActive() && config.getWatchlist().passes(request)){
				doHttpServletRequest(request, response, chain);
			}else{
				doNext(request,response,chain);
			}
		
	}
	
	/**
	 * Both flags on gives true for any URI; only the J2EE flag gives true except for the two UEM
	 * URIs; only the UEM flag gives true just for those URIs; neither flag gives false.
	 */
	private boolean isFusionRequest(String uri){
		
		boolean j2eeActive=isJ2eeActive();
		boolean uemActive=isUemActive();
		
		if(j2eeActive && uemActive){
			return true;
		}else if(j2eeActive && !uemActive){
			if(isUemRequest(uri)){
				return false;
			}else{
				return true;
			}
		}else if(!j2eeActive && uemActive){
			return isUemRequest(uri);
		}
		
	return false;
	}
	
	/**
	 * Path and suffix are normalised first: with path "/fr/" and suffix "cfm" the path becomes
	 * "/fr" and the suffix ".cfm", so "/fr.cfm/x" matches. The keyword "StartsWith" matches any
	 * URI beginning with "/fr", including "/fred", while "Complete" requires "/fr/". A null or
	 * empty URI is never a match.
	 */
	public boolean isFusionReactorRequest(String uri){
		if((uri==null) || (uri.equals("")))
			return false;
		
		BaseConfiguration config=Configuration.getConfiguration();
		String j2eePath = config.getJ2eePath();
		if(j2eePath.endsWith("/"))
			j2eePath=j2eePath.substring(0, j2eePath.length()-1);
		String j2eeSuffix=config.getJ2eeSuffix();
		if(!j2eeSuffix.startsWith(".") && !j2eeSuffix.equals("StartsWith") && !j2eeSuffix.equals("Complete"))
			j2eeSuffix="." + j2eeSuffix;
		
		if( (j2eeSuffix.equals("StartsWith")) && (uri.startsWith(j2eePath)) ){
			return true;
		}else if( (j2eeSuffix.equals("Complete")) && (uri.startsWith(j2eePath + "/")) ){
			return true;
		}else if( (uri.startsWith(j2eePath + j2eeSuffix+"/")) ){
				return true;
			}
		else
			return false;
	}
	
	public static boolean isMetricsRequest(String uri)
	{
		if((uri==null) || (uri.equals(""))){
			return false;
		}
		
		BaseConfiguration config=Configuration.getConfiguration();
		if(!config.isPrometheusScrapeMetricsEnabled())
			return false;
		// A plain prefix test, so "/metricsx" matches as well as "/metrics/x".
		return uri.startsWith("/metrics");
	}
	
	private boolean isUemRequest(String uri){
		String uemSuffix=getUemSuffix();
		
		if(uemSuffix ==null)
			return false;
		
		String uemPrefix="/fusionreactor/UEM";
		
		// Exact matches only: with suffix "X" the two accepted URIs are "/fusionreactor/UEMX" and
		// "/fusionreactor/UEMJSX".
		if( ((uemPrefix + uemSuffix).equals(uri)) || (	((uemPrefix + "JS" +uemSuffix).equals(uri)))){
			return true;
		}else
			return false;
	}
	
	/**
	 * The proxies are built before the try so the finally block can always finish them;
	 * fusionRequest and fusionReactorResponse stay null there if construction fails or returns
	 * early.
	 */
	private void doHttpServletRequest(HttpServletRequest request, HttpServletResponse response, Object chain) throws IOException, ServletException{
	
			FusionReactorResponseWrapper fusionReactorResponse = null;
			
			FusionRequest fusionRequest = null;

			// create the proxy request
			HttpServletRequest proxyRequest = new FusionReactorServletRequestProxy(request);
			FusionReactorServletReponseProxy proxyResponse = new FusionReactorServletResponseInterposer(response);

			try {
				// add headers 
				BaseConfiguration config=Configuration.getConfiguration();
				String s = config.getXFrameWeb();
				// The configured X-Frame-Options value is added to every tracked response unless
				// it is null or the literal "Disabled".
				if( (s!=null) && (!s.equals("Disabled"))){
					proxyResponse.addHeader("X-Frame-Options",s);
				}
				
	            fusionRequest = buildFusionRequest(proxyRequest,proxyResponse);
				
	         // fusionRequest is null if it could not be created
	            if ( fusionRequest==null ){
	            	// With no FusionRequest the original request and response, not the proxies, go
	            	// down the chain; the finally still runs and skips the null tracking state.
	            	doNext(request, response, chain);
	            	return;
	            }
	          
	            ((FusionReactorServletRequestProxy) proxyRequest).setFusionRequest(fusionRequest);
				proxyResponse.setFusionRequest(fusionRequest);
				
				fusionReactorResponse = new FusionReactorResponseWrapper(request, proxyResponse, fusionRequest);
			       
	            // A gate rejection recorded while building the FusionRequest is rethrown here so
	            // the GateException handler answers 503 instead of running the application.
	            if (fusionRequest.getTrappedThrowable() instanceof GateException) {
	                throw (GateException) fusionRequest.getTrappedThrowable();
	            }
					fusionRequest.setServletResponse(fusionReactorResponse);
					// The application sees the request proxy and the wrapper response, so its
					// output and status pass through the tracking layer.
					doNext(proxyRequest, fusionReactorResponse, chain);										
			} catch (UnavailableException ue) {
				// Each handler sets a status on the wrapper inside its own try, because the
				// wrapper may still be null or already committed, and then rethrows the original
				// exception.
				try {
					fusionReactorResponse.setStatus(503, ue.getMessage());
				} catch (Throwable t) {
					// ignore
				}
				throw ue;
			} catch (OutOfMemoryError ex) {
				try {
					fusionReactorResponse.setStatus(500, ex.getMessage());
				} catch (Throwable t) {
					// ignore
				}
				throw ex;
			} catch (ServletException t) {
	            try {
	            	fusionReactorResponse.setErrorIfNotInError(t);
	            } catch (Throwable thr) {
	                // Ignore...
	            }
	            try {
					// A ServletException caused by UnavailableException is reported as 503 with
					// the cause's message; any other as 500.
					if ( (t.getCause()!=null) && (t.getCause() instanceof UnavailableException) ){
	            	   fusionReactorResponse.setStatus(503, t.getCause().getMessage());
	            	}else{
	            		fusionReactorResponse.setStatus(500, t.getMessage());
	            	}
	            } catch (Throwable thr) {
	               // Ignore...
	            }
	            throw t;
			} catch (FileNotFoundException fnfe){
				try {
					fusionReactorResponse.setStatus(404, fnfe.getMessage());
				}catch (Throwable ex){
					// ignore
				}
				throw fnfe;
			} catch (RuntimeException re) {
				// The stack trace goes to stderr whatever happens; because the inner catch
				// rethrows re, the exception escapes unless the JRun stack dump path completes
				// without error.
				try {
					// always print the stack trace
					System.err.println("MASKED EXCEPTION START ---------------------------------------------------");
					re.printStackTrace(System.err);
					System.err.println("MASKED EXCEPTION END -----------------------------------------------------");
	
					fusionReactorResponse.setStatus(500, re.getMessage());
					
					if(Utils.detectJRun(request)){
						Utils.simulateJRunStackDump(request, re, proxyResponse);
					}
					else{
						throw re;
					}
				} catch (Throwable t) {
					throw re;
				}
				
				
			
				} catch (GateException gex) {
	            try {	               		            
					// Timeouts close the transaction as TIMED_OUT_FINISHED and other gate failures
					// as REJECTED, then the abort is handed to the FusionRequest.
					fusionReactorResponse.setStatus(503);
					fusionRequest.close(gex instanceof GateTimeoutException ? ETransactionStatus.TIMED_OUT_FINISHED : ETransactionStatus.REJECTED);
					fusionRequest.handleTransactionAbort(gex, proxyRequest, proxyResponse );
					// don't forward this request because we've handled it
					request.setAttribute("__FusionReactor_handled", "true");
				} catch (Throwable e) {
					throw e;
				}
				
				
			} catch (Exception e) {
				// ignore
				if (FusionLoggerServiceHook.FR_DEBUG)
					e.printStackTrace();
					// Of the remaining checked exceptions only IOException propagates; the rest
					// end the request quietly.
					if (e instanceof IOException)
						throw (IOException) e;
					return;
				} catch (FusionReactorSoftKillError frske) {
					// A soft-kill error ends processing without propagating; the finally still
					// finishes the tracking.
					if (FusionLoggerServiceHook.FR_DEBUG)
						frske.printStackTrace();
						return;	

			} finally {  
				// Each finishing step sits in its own finally so a failure in one still lets the
				// request proxy, response proxy and status log run.
				try{
				FusionReactor.finish(fusionRequest, fusionReactorResponse, true);
				}finally{
					try{
					((FusionReactorServletRequestProxy)proxyRequest).finish();
					}finally{
						try{
						proxyResponse.finish();
						}finally{
							if (fusionRequest != null)
							{
								// A status of -2 is rewritten to -3 before lcLog records it.
								if(fusionRequest.lcGetStatus() == -2)
								{
									fusionRequest.lcSetStatus(-3);
								}
								
								fusionRequest.lcLog();
							}
						}
					}
				}
			}
	}
			
/**
 * GateException propagates to the caller; any other failure is logged only in debug and yields
 * null, which doHttpServletRequest treats as an untracked request.
 */
private FusionRequest buildFusionRequest(HttpServletRequest proxyRequest,FusionReactorServletReponseProxy proxyResponse) throws GateException{
		
		FusionRequest fusionRequest = null;
		
		try {
			fusionRequest = new FusionRequest(proxyRequest,proxyResponse);
		} catch (GateException ge) {
			throw ge;
		} catch (Throwable t) {
			if (FusionLoggerServiceHook.FR_DEBUG) {
	               FusionLoggerServiceHook.getLogger().log("reactor", Level.SEVERE,
	                     "Error creating FusionRequest.", t);	               
		
			}
			return null;
		
		}
		return fusionRequest;
	}

@SuppressWarnings("deprecation")
private void setTransactionName(FilterConfig filterConfig, ServletRequest proxyRequest, ITransit transit) {
  ITransactionNamingService transactionNamingService = transit.getTransactionNamingService();
  if(!transactionNamingService.isAutoNamingEnabled())
     return;
  //request attribute
  String attributeName = (String) proxyRequest.getAttribute(FR_TRANSACTION_NAME);
  if (attributeName != null && !attributeName.isEmpty()) 
  {
	  transactionNamingService.setTransactionName(attributeName, TransactionName.Source.REQUESTATTRIBUTE);
  }
  //filter init param
  String propertyName = filterConfig.getInitParameter(FR_TRANSACTION_NAME);
  if (propertyName != null && !propertyName.isEmpty()) 
  {
	  transactionNamingService.setTransactionName(propertyName, TransactionName.Source.FILTERINITPARAMETER);
  }
  //filterName
  String filterName = filterConfig.getFilterName();
  if (filterName != null && !filterName.isEmpty()) 
  {
	  transactionNamingService.setTransactionName(filterName, TransactionName.Source.FILTERNAME);
  }
}

@SuppressWarnings("deprecation")
private void setTransactionName(Servlet chain, ServletRequest proxyRequest, ITransit transit) {
  ITransactionNamingService transactionNamingService = transit.getTransactionNamingService();
  if(!transactionNamingService.isAutoNamingEnabled())
     return;
  //request attribute
  String attributeName = (String) proxyRequest.getAttribute(FR_TRANSACTION_NAME);
  if (attributeName != null && !attributeName.isEmpty()) 
  {
	  transactionNamingService.setTransactionName(attributeName, TransactionName.Source.REQUESTATTRIBUTE);
  }
  ServletConfig servletConfig = chain.getServletConfig();
  //servlet init param
  String propertyName = servletConfig.getInitParameter(FR_TRANSACTION_NAME);
  if (propertyName != null && !propertyName.isEmpty()) 
  {
	  transactionNamingService.setTransactionName(propertyName, TransactionName.Source.SERVLETINITPARAMETER);
  }
  //classname
  String className = chain.getClass().getName();
  if (className.endsWith("_jsp")) 
  {
	  if (className.length() > 16 && className.startsWith("org.apache.jsp."))
	  {
		  transactionNamingService.setTransactionName(className.substring(15), TransactionName.Source.JSP);
	  } 
	  else
	  {
		  transactionNamingService.setTransactionName(className, TransactionName.Source.JSP);
	  }
  }
}

/**
 * Unlike the transaction naming, these checks test only for null, so empty strings are reported
 * too. Sources in order: request attribute, filter init parameter (reported as a servlet init
 * parameter source), context init parameter, context name, context path.
 */
private void setApplicationName(FilterConfig filterConfig, ServletRequest proxyRequest, ITransit transit) {
	IApplicationNamingService applicationNamingService =  transit.getApplicationNamingService();
	if(!applicationNamingService.isAutoNamingEnabled())
		return;

	//request attribute
	String attributeName = (String) proxyRequest.getAttribute(FR_APPLICATION_NAME);
	if (attributeName != null) 
	{
		applicationNamingService.setApplicationName(attributeName, ApplicationName.Source.REQUESTATTRIBUTE);
	}
	//filter init param
	String propertyName = filterConfig.getInitParameter(FR_APPLICATION_NAME);
	if (propertyName != null ) 
	{
		applicationNamingService.setApplicationName(propertyName, ApplicationName.Source.SERVLETINITPARAMETER);
	}
	ServletContext servletContext = filterConfig.getServletContext();
	//servlet context init param
	String servletContextInitParameter = servletContext.getInitParameter(FR_APPLICATION_NAME);
	if (servletContextInitParameter != null)
	{
		applicationNamingService.setApplicationName(servletContextInitParameter, ApplicationName.Source.SERVLETCONTEXTPINITPARAMETER);
	}

	//servlet context name
	String servletContextName = servletContext.getServletContextName();
	if (servletContextName != null) 
	{
		applicationNamingService.setApplicationName(servletContextName, ApplicationName.Source.SERVLETCONTEXTNAME);
	}
	//server context path
	try {

	  // Called through reflection, and any failure of the lookup or call is swallowed; an empty
	  // path, the root application, is reported as "ROOT".
	  String contextPath = (String) servletContext.getClass().getMethod("getContextPath", (Class[])null).invoke(servletContext, (Object[])null);
	  if (contextPath != null) 
	  {
		  if(contextPath.isEmpty()){
			  applicationNamingService.setApplicationName("ROOT", ApplicationName.Source.SERVLETCONTEXTPATH);
		  }else{
			  applicationNamingService.setApplicationName(contextPath, ApplicationName.Source.SERVLETCONTEXTPATH);
		  }
	  }
	} catch ( final Exception ignored ) {}
}

/**
 * Same order and rules as the filter form, but the init parameter and context come from the
 * servlet's own config; any exception raised here is caught by setNames.
 */
private void setApplicationName(Servlet chain, ServletRequest proxyRequest, ITransit transit) {
	IApplicationNamingService applicationNamingService =  transit.getApplicationNamingService();
	if(!applicationNamingService.isAutoNamingEnabled())
		return;
	
	//request attribute
	String attributeName = (String) proxyRequest.getAttribute(FR_APPLICATION_NAME);
	if (attributeName != null) 
	{
		applicationNamingService.setApplicationName(attributeName, ApplicationName.Source.REQUESTATTRIBUTE);
	}
	ServletConfig servletConfig = chain.getServletConfig();
	ServletContext servletContext = servletConfig.getServletContext();
	//servlet init param
	String propertyName = servletConfig.getInitParameter(FR_APPLICATION_NAME);
	if (propertyName != null ) 
	{
		applicationNamingService.setApplicationName(propertyName, ApplicationName.Source.SERVLETINITPARAMETER);
	}
	//servlet context init param
	String servletContextInitParameter = servletContext.getInitParameter(FR_APPLICATION_NAME);
	if (servletContextInitParameter != null)
	{
		applicationNamingService.setApplicationName(servletContextInitParameter, ApplicationName.Source.SERVLETCONTEXTPINITPARAMETER);
	}

	//servlet context name
	String servletContextName = servletContext.getServletContextName();
	if (servletContextName != null) 
	{
		applicationNamingService.setApplicationName(servletContextName, ApplicationName.Source.SERVLETCONTEXTNAME);
	}
	//server context path
	try {

	  String contextPath = (String) servletContext.getClass().getMethod("getContextPath", (Class[])null).invoke(servletContext, (Object[])null);
	  if (contextPath != null) 
	  {
		  if(contextPath.isEmpty()){
			  applicationNamingService.setApplicationName("ROOT", ApplicationName.Source.SERVLETCONTEXTPATH);
		  }else{
			  applicationNamingService.setApplicationName(contextPath, ApplicationName.Source.SERVLETCONTEXTPATH);
		  }
	  }
	} catch ( final Exception ignored ) {}
}

/**
 * The chain is either a FilterChain, which continues filtering, or a Servlet, which is invoked
 * directly; any other type fails with ClassCastException.
 */
private void doNext(ServletRequest request, ServletResponse response, Object chain) throws IOException, ServletException {
	if (chain instanceof FilterChain)
		((FilterChain) chain).doFilter(request, response);
	else
		((Servlet) chain).service(request, response);			
}	


	
	
	/**
	 * Initialises on first use, then routes the request; non-HTTP requests are passed on
	 * untouched.
	 */
	public void handle(ServletRequest request, ServletResponse response, Object chain ) throws IOException, ServletException {
		// only initialise the first time a request comes through
		if (waitForInit) {
			init();
		}
		
		
		// && binds tighter than ||, so the request passes straight through when all three flags
		// are off, or whenever it is already one of the agent's proxies, which keeps a nested
		// dispatch from being wrapped twice.
		if ( (!isActive()) && (!isJ2eeActive() ) && (!isUemActive()) || (request instanceof FusionReactorServletRequestProxy) ) {
			doNext(request,response,chain);
			return;
		}
		
		if(request instanceof HttpServletRequest){
			try{
				// Servlet and IO exceptions propagate unchanged to the container.
				doFusionRequest((HttpServletRequest) request, (HttpServletResponse) response, chain);
			}catch(ServletException se)
			{
				throw se;
			}catch (IOException ioe)
			{
				throw ioe;
			}
		}else{
			doNext(request, response, chain);	
		}
			
	}
	
	  /**
	   * Reports names for a Servlet or a FilterConfig and does nothing for any other chain type;
	   * every exception is swallowed so naming can never fail the request.
	   */
	  public void setNames(ServletRequest request, ServletResponse response, Object chain ) throws Exception 
	  {
		    try
		    {
		      if (waitForInit) 
		      {
		        init();
		      }
		      if (chain instanceof Servlet) 
		      {
		        setApplicationName((Servlet)chain, request, AgentImplementationHook.getTransit());
		        setTransactionName((Servlet)chain, request, AgentImplementationHook.getTransit());
		      }
		      else if (chain instanceof FilterConfig)
		      {
		        setApplicationName((FilterConfig) chain, request, AgentImplementationHook.getTransit());
		        setTransactionName((FilterConfig) chain, request, AgentImplementationHook.getTransit());
		      }
		    }
		    catch (final Exception ex)
		    {
		      // all exceptions are swallowed
		    }
		  }
}
