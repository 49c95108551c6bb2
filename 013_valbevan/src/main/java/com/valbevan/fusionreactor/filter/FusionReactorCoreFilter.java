/*
 * Intercepts servlet requests and sends each one down one of three paths: commands under the
 * configured command path go to an embedded file server or a command processor; other active,
 * licensed requests (outside that path they must also pass the watchlist) are tracked; everything
 * else passes straight through. A tracked request runs doFilter, then doFusionRequest, then
 * doHttpServletRequest. That last method runs decorator plugins, optional queueing and crash
 * protection, and start and completed events. Nested finally blocks then release the proxies and
 * decorators and cycle the queue. Static flags (filterActive, initialized, shutdown), the
 * singleton and the logging services are shared by every instance. Start-up runs through
 * activate/initClean or through init, and destroy sets shutdown so later requests bypass tracking.
 */
package com.valbevan.fusionreactor.filter;

import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.api.impl.FRAPIImpl;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.FusionRequest;
import com.valbevan.fusionreactor.core.universalProcessor.UniversalCommandProcessor;
import com.valbevan.fusionreactor.crashprotection.FreeMemoryCrashProtection;
import com.valbevan.fusionreactor.crashprotection.RequestQuantityCrashProtection;
import com.valbevan.fusionreactor.event.FusionEvent;
import com.valbevan.fusionreactor.event.FusionRequestCompletedEvent;
import com.valbevan.fusionreactor.event.FusionRequestStartedEvent;
import com.valbevan.fusionreactor.filter.softkill.FusionReactorSoftKillError;
import com.valbevan.fusionreactor.filter.surrogate.FusionReactorServletReponseProxy;
import com.valbevan.fusionreactor.filter.surrogate.FusionReactorServletRequestProxy;
import com.valbevan.fusionreactor.licensing.FusionReactorLicenseManager;
import com.valbevan.fusionreactor.licensing.ILicenseFactoryService;
import com.valbevan.fusionreactor.licensing.LicenseException;
import com.valbevan.fusionreactor.logging.LogHandler;
import com.valbevan.fusionreactor.logging.osgi.impl.LogHandlerProxy;
import com.valbevan.fusionreactor.nanohttpd.Response;
import com.valbevan.fusionreactor.nativelib.NativeLibraryServiceTracker;
import com.valbevan.fusionreactor.osgi.fwh.common.ILog;
import com.valbevan.fusionreactor.plugin.IPlugin;
import com.valbevan.fusionreactor.plugin.caps.IDecorationDescriptor;
import com.valbevan.fusionreactor.plugin.impl.PluginManager;
import com.valbevan.fusionreactor.plugin.servlet.caps.IRequestDecorator;
import com.valbevan.fusionreactor.plugin.servlet.caps.IRequestLogFieldProvider;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

/**
 * <strong>Core Filter for FusionReactor</strong><br>
 * Monitors HTTP requests passing through the servlet container and dispatches
 * FusionReactor commands.
 */
public class FusionReactorCoreFilter implements Filter {

    /**
     * Checked for each request that is not a command; when false, such requests go down the chain
     * untracked.
     */
    public static boolean filterActive = true;

    /**
     * Guards start-up so the core is initialized once; destroy resets it to false so a later init
     * can run again.
     */
    public static boolean	    initialized      = false;

    /**
     * Set to the latest instance by init or initClean and returned by getFilter; it is also the
     * monitor for start-up and shutdown.
     */
    static FusionReactorCoreFilter singleton = null;

    public static ILicenseFactoryService licenseFactoryService;
    
    /**
     * Bind callback storing the service in the static field; the matching unbind leaves the stored
     * service unchanged.
     */
    protected void bindLicenseFactoryService(ILicenseFactoryService lfs) {
	licenseFactoryService = lfs;
    }
    
    protected void unbindLicenseFactoryService(ILicenseFactoryService flm) {	
    }
    
    /**
     * Preferred log target; while it is null, the log overloads write to frameworkLogService
     * instead, with REDIRECT_PREFIX prepended.
     */
    private static IFusionLoggerService logService;
    
    protected void bindLogService(IFusionLoggerService ls) {
        logService = ls;
    }
    
    protected void unbindLogService(IFusionLoggerService ls) {
        logService = null;
    }
    
    private static ILog frameworkLogService;
    
    protected void bindFrameworkLogService(ILog ls) {
        frameworkLogService = ls;
    }

    protected void unbindFrameworkLogService(ILog ls) {
        frameworkLogService = null;
    }

    private static final String REDIRECT_PREFIX = "FR Core: ";
    
    private static final Object trackingLock = new Object();
    
    /**
     * Counter behind gentrack, giving each tracked request the id that keys its decorator calls.
     */
    int track = 0;

	LogHandlerProxy lhp;
    
    /**
     * Launch registry map looked up in activate; the "conf" entry is read from it, and this filter
     * is stored in it under "servletFilter" and "FRAPIImplFactory".
     */
    Map launchMap;
    ComponentContext context;
    private NativeLibraryServiceTracker nativeLibraryServiceTracker;
    private ServiceRegistration eventListenerServiceReg;
    

    /**
     * Set once the core has been shut down.
     */
    private static boolean						shutdown			= false;
    
    /**
     * Delegates to LogHandler with the key "request.logfile".
     */
    public static void truncateLogfile() {
        LogHandler.truncateLogfile("request.logfile");
    }

    /**
     * Logs under the "reactor" category when logService is bound; otherwise a message such as
     * "started" goes to the framework log as "FR Core: started".
     */
    public static void log(String message) {
    	if (logService != null)
    		logService.log("reactor", null, message, null);
    	else
    		frameworkLogService.log(REDIRECT_PREFIX + message);
    }

    public static void log(String message, Throwable t) {
    	if (logService != null)
    		logService.log("reactor", null, message, t);
    	else
    		frameworkLogService.log(t, REDIRECT_PREFIX + message);
    }

    /**
     * The throwable's own message becomes the log text.
     */
    public static void log(Throwable t) {
    	if (logService != null)
    		logService.log("reactor", null, t.getMessage(), t);
    	else
    		frameworkLogService.log(t, REDIRECT_PREFIX + t.getMessage());
    }
    
    public static boolean isFilterActive() {
	return filterActive;
    }

    public static void setFilterActive(boolean status) {
	filterActive = status;
    }
  
    /**
     * A request that is already our proxy type has been wrapped by this filter before, so passing
     * it through prevents tracking it twice; after a failed start-up or shutdown, every request
     * passes through.
     */
    public void doFilter(ServletRequest request, ServletResponse response,
	    FilterChain chain) throws IOException, ServletException {

	if (FusionReactor.startupFailed || shutdown || request instanceof FusionReactorServletRequestProxy)
	{
		chain.doFilter(request, response);
		return;
	}
	
	// LicenseException is wrapped because Filter.doFilter may only throw IOException and
	// ServletException; non-HTTP requests are never tracked.
	if (request instanceof HttpServletRequest) {
		try
		{
			doFusionRequest((HttpServletRequest) request,
					(HttpServletResponse) response, chain);
			
		}
		catch (ServletException se)
		{
			throw se;
		}		
		catch (IOException ioe)
		{
			throw ioe;
		}
		catch (LicenseException liEx)
		{
			throw new ServletException(liEx);
		}
	} else {
		// non-http request
		chain.doFilter(request, response);
	}
    }
    
    /**
     * Compiled from j2ee.path on the first request under that path and then reused, so a later
     * change to j2ee.path does not change the pattern.
     */
    private static Pattern regex = null;
    private void doFusionRequest(HttpServletRequest request,
	    HttpServletResponse response, FilterChain chain)
	    throws IOException, ServletException, LicenseException  {
	// Servlet path, trimmed and lower-cased; only the fserve prefix check uses it.
	String requestCommand = request.getServletPath().trim().toLowerCase();
	
	String j2eePath = FusionReactor.configuration.getStringValue("j2ee.path", "/");
	String j2eeSuffix = FusionReactor.configuration.getStringValue("j2ee.command_suffix", "");
	
	// does request match j2ee pattern?
	if (request.getRequestURI().startsWith(j2eePath)) {		
		
		if (regex == null)
			regex = Pattern.compile("^" + FusionReactor.configuration.getStringValue("j2ee.path", "/") + "([A-Za-z.]*)(.*)");
	    // Both groups may match empty text, so for a plain path such as "/" any URI that starts
	    // with the path matches.
	    Matcher m = regex.matcher(request.getRequestURI());
	    
	    // command handling
	    if (m.find() && FusionReactor.j2eeActive) {
		if (requestCommand.startsWith(j2eePath + "fserve" + j2eeSuffix)) {
		    checkAndServeFile(request, response);
		} else {
		    // send every other command to the universal command processor
		    UniversalCommandProcessor cp = new UniversalCommandProcessor();
		    // The encoding has to be set before parameters are first read, or the servlet
		    // container ignores it.
		    request.setCharacterEncoding("UTF-8");
		    cp.j2eeEntry(request, response);
		}
	    } else if (filterActive && FusionReactorLicenseManager.getInstance().isLicensed()) {
		doHttpServletRequest(request, response, chain);
	    } else {
		doRequestNoFilter(request, response, chain);
	    }

	// J2EE monitoring on a 'non-J2EE request' - internal filter activated?
	} else if (filterActive && FusionReactorLicenseManager.getInstance().isLicensed() && FusionReactor.watchlist.passes(request)) { 
	    doHttpServletRequest(request, response, chain);

	// J2EE monitoring is off - let the request pass
	} else {
	    doRequestNoFilter(request, response, chain);
	}

    }

    /**
     * Synchronized so concurrent requests get distinct ids; when the counter reaches
     * Integer.MAX_VALUE it restarts at 0, so ids run from 0 to MAX_VALUE-1 and never go negative.
     */
    private synchronized int gentrack()
    {
    	if (track==Integer.MAX_VALUE)
    		track = 0;
    	return track++;
    }
    
    /**
     * Request decorator interface, loaded lazily by name.
     */
	static Class requestDecoratorClass;
    /**
     * Tracks one HTTP request from start to end. The same stream id and proxy pair are used on
     * every path, and every exit calls finishing and dispose on the decorators and finish on both
     * proxies.
     */
    private void doHttpServletRequest(HttpServletRequest request,
	    HttpServletResponse response, FilterChain chain)
	    throws IOException, ServletException {
	
		// Each decorator's starting, getWrappedIO, finishing and dispose calls for this request
		// use this same id.
		Integer streamTrack = new Integer(gentrack());
	
	FusionReactorResponseWrapper fusionReactorResponse = null;
	InetAddress clientAddress = null;
	FusionRequest fusionRequest = null;
	// These flags decide which crash protections and which queueing path apply to the request.
	CPTrackingFlags cpTrackingFlags = CPTrackingFlags.getCPTrackingFlagsForRequest(request);
	
	// The assignment inside the conditional caches the resolved class, so the lookup by name runs
	// only once.
	IPlugin[] decorators = PluginManager
		.instance().getAll(requestDecoratorClass == null 
		                     ? requestDecoratorClass = classForName("com.valbevan.fusionreactor.plugin.servlet.caps.IRequestDecorator") 
		                     : requestDecoratorClass);
	
	if (decorators.length > 0) {
	    
	    // Decorators run in order, and each may replace the request or response, so a later
	    // decorator sees the wrappers of earlier ones and the proxies wrap the final result.
	    for (int i = 0; i < decorators.length; i++) {
		IRequestDecorator ird = (IRequestDecorator) decorators[i];
		ird.starting(streamTrack, request, response);
		IRequestDecorator.IWrappedServletIO ws = ird.getWrappedIO(streamTrack);
		
		if(ws != null){		        
        	        if(ws.getHttpServletRequest() != null)
        		request = ws.getHttpServletRequest();	            
        	        if(ws.getHttpServletResponse() != null)
        		response = ws.getHttpServletResponse();	  
		}
	    }
	}
	
	// The proxies later carry the FusionRequest, and doFilter uses the proxy type to detect
	// re-entry.
	HttpServletRequest proxyRequest = new FusionReactorServletRequestProxy(
		request);	
	FusionReactorServletReponseProxy proxyResponse = new FusionReactorServletReponseProxy(
		response);

	try
	{

		// The request is built directly when no queue is active, when neither memory nor quantity
		// protection applies, or when no queue object exists; otherwise the queue builds it.
		if (!FusionReactor.queueActive())
		{
			
			fusionRequest = new FusionRequest(proxyRequest, proxyResponse, cpTrackingFlags);
			
		}
		else
		{
			
			if (cpTrackingFlags.cpTrackMemory || cpTrackingFlags.cpTrackRequestQuantity)
			{
				
				if (FusionReactor.cpq == null)
				{
					
					fusionRequest = new FusionRequest(proxyRequest, proxyResponse, cpTrackingFlags);
					
				}
				else
				{
					
					// A null result ends the request here without running the chain: decorators
					// and proxies are released and the queue is cycled unconditionally.
					fusionRequest = FusionReactor.cpq.enqueue(request, response, proxyRequest, proxyResponse, cpTrackingFlags);
					
					if (fusionRequest == null)
					{
						for (int i = 0; i < decorators.length; i++) {
							((IRequestDecorator) decorators[i]).finishing(streamTrack);
							((IRequestDecorator) decorators[i]).dispose(streamTrack);
						}
						((FusionReactorServletRequestProxy) proxyRequest).finish();
						proxyResponse.finish();
						checkAndCycleQueue(null);
						return;
					}
				
				}

			}
			else
			{

				fusionRequest = new FusionRequest(proxyRequest, proxyResponse, cpTrackingFlags);

			}

		}
		
	} catch (Exception e) {
		FusionReactor.log("Exception while creating FusionRequest", e);
		fusionRequest = new FusionRequest(proxyRequest, proxyResponse, cpTrackingFlags);
	}

	// The id, deadline and start are set before the proxies receive the request, so the proxies
	// never see an unstarted one.
	fusionRequest.setStreamTrack(streamTrack);
	
        fusionRequest.computeTimeOfDeath();
        fusionRequest.started();
        
	((FusionReactorServletRequestProxy) proxyRequest)
		.setFusionRequest(fusionRequest);
	proxyResponse.setFusionRequest(fusionRequest);

	try {

		// A handle result of 0 skips the request. Quantity protection is tried first, and memory
		// protection only when quantity did not skip. The outer finally still cycles the queue for
		// skipped requests.
		if (cpTrackingFlags.cpTrackRequestQuantity && new RequestQuantityCrashProtection().handle(fusionRequest, request, response) == 0)
		{
			// request skipped
			for (int i = 0; i < decorators.length; i++) {
				((IRequestDecorator) decorators[i]).finishing(streamTrack);
				((IRequestDecorator) decorators[i]).dispose(streamTrack);
			}
			((FusionReactorServletRequestProxy) proxyRequest).finish();
			proxyResponse.finish();
			return;
		}
		else if (cpTrackingFlags.cpTrackMemory && new FreeMemoryCrashProtection().handle(fusionRequest, request, response) == 0)
		{
			// request skipped
			for (int i = 0; i < decorators.length; i++) {
				((IRequestDecorator) decorators[i]).finishing(streamTrack);
				((IRequestDecorator) decorators[i]).dispose(streamTrack);
			}
			((FusionReactorServletRequestProxy) proxyRequest).finish();
			proxyResponse.finish();
			return;
		}
		
		// The chain receives this wrapper around the proxy response, and the error branches below
		// record their status on it.
		fusionReactorResponse = new FusionReactorResponseWrapper(request, proxyResponse, fusionRequest);
	
		// Registered before the start event is dispatched.
		FusionReactor.addRequest(fusionRequest);
	
		try {
	
			FusionEvent startEvent = new FusionRequestStartedEvent(
				fusionRequest, this.getClass().getName());
			FusionReactor.dispatch(startEvent);
			// The client address kept from the start event is passed to the completed event.
			clientAddress = startEvent.getClientAddress();
	
			// The status is set to -2 before the chain runs; the finally block changes it to -3
			// only if it is still -2, so a status set during the run is kept.
			fusionRequest.lcSetStatus(-2);
			fusionRequest.lcLog();
			chain.doFilter(proxyRequest, fusionReactorResponse);
		
		} catch (UnavailableException ue) {
	
			// The error status is recorded before rethrowing so that finish sees it: 503 for
			// UnavailableException, 500 for OutOfMemoryError, 404 for FileNotFoundException.
			fusionReactorResponse.setStatus(503, ue.getMessage());
			throw ue;
		
		} catch (OutOfMemoryError ex) {
		
			fusionReactorResponse.setStatus(500, ex.getMessage());
	
			throw ex;
		
		} catch (ServletException t) {
	
			// if this is a root cause of UnavailableException, set 503 status
			if (t.getCause() != null && t.getCause() instanceof UnavailableException)
				fusionReactorResponse.setStatus(503, t.getCause().getMessage());
			else
				// if the root cause is not a UnavailableException, set 500 status
				fusionReactorResponse.setStatus(500, t.getMessage());
	
			// completeManualKill changes a status of 8 to 7 before the exception leaves.
			completeManualKill(fusionRequest);
			throw t;
	
		} catch (FileNotFoundException fnfe) {
		
			fusionReactorResponse.setStatus(404, fnfe.getMessage());
			throw fnfe;
		
		} catch (RuntimeException re) {
			
			// MASK EXCEPTION START
			System.err.println("MASKED EXCEPTION START ---------------------------------------------------");
			// The exception is printed to standard error. It is rethrown unless the request's
			// class name contains "jrun.servlet"; in that case a stack page is written to the
			// response instead.
			re.printStackTrace(System.err);
			System.err.println("MASKED EXCEPTION END -----------------------------------------------------");
			// MASK EXCEPTION END
			
			fusionReactorResponse.setStatus(500, re.getMessage());
			
			completeManualKill(fusionRequest);
			
			if (!detectJRun(request))
				throw re;
			else
				simulateJRunStackDump(request, re, proxyResponse);
	    } catch (Exception e) {
	    	
			// Other checked exceptions, and the soft-kill error below, are not rethrown, so the
			// container sees a normal return.
			completeManualKill(fusionRequest);
			
	    } catch (FusionReactorSoftKillError frske) {
	    	
			completeManualKill(fusionRequest);
			
	    } finally {

			// finish all phases which were started before
			try {
			    // Finish runs first, then the completed event. Each later release sits in its own
			    // finally, so it still runs if an earlier step throws.
			    FusionReactor.finish(fusionRequest, fusionReactorResponse, true);

			    // Dispatch event
			    FusionEvent endEvent = new FusionRequestCompletedEvent(
				    fusionRequest, this.getClass().getName(), clientAddress);
			    FusionReactor.dispatch(endEvent);
			    
			} finally {
			    try {
				((FusionReactorServletRequestProxy) proxyRequest).finish();
			    } finally {
				try {
				    proxyResponse.finish();
				} finally {

				    // finish and destroy decorators
				    decorators = PluginManager.instance().getAll(
					    requestDecoratorClass == null 
						? requestDecoratorClass = classForName("com.valbevan.fusionreactor.plugin.servlet.caps.IRequestDecorator") 
						: requestDecoratorClass);
				    
				    // A non-null descriptor becomes a decoration, and log fields are added only
				    // from providers that returned a descriptor; dispose is called for every
				    // decorator.
				    for (int i = 0; i < decorators.length; i++) {
					IRequestDecorator ird = (IRequestDecorator) decorators[i];
					
					IDecorationDescriptor descriptor = ird.finishing(streamTrack);
					
					if (descriptor!=null)
					{
						fusionRequest.addDecoration(descriptor);
						
						if (ird instanceof IRequestLogFieldProvider)
							fusionRequest.addLogFields(((IRequestLogFieldProvider)ird).supplyRequestLogFields(streamTrack));
					}
					
					ird.dispose(streamTrack);
				    }
			
				    if (fusionRequest.lcGetStatus()==-2)
					fusionRequest.lcSetStatus(-3);
	
				    fusionRequest.lcLog();
				    
				}
			    }
			}
	    }
	} finally {
		// Runs for every tracked request, including skipped ones; the helper cycles the queue only
		// when this request was queued.
		checkAndCycleQueue(fusionRequest);
	}

    }
    
    /**
     * A null argument cycles whenever the queue exists and is active. Exceptions are ignored, so
     * queue trouble never fails the request's cleanup.
     */
    private static final void checkAndCycleQueue(FusionRequest finishingRequest)
    {
	    try { if (FusionReactor.cpq != null && FusionReactor.queueActive() && (finishingRequest == null || finishingRequest.hasQueued()) ) FusionReactor.cpq.cycleOne(); } catch (Exception ignoreme) {}
    }
    
    /**
     * Only a status of 8 is changed, to 7; any other status is left as it is.
     */
    private final void completeManualKill(FusionRequest fusionRequest)
    {
    	if (fusionRequest.lcGetStatus() == 8)
			fusionRequest.lcSetStatus(7);
    }

    /**
     * Tries getWriter first; if that throws IOException, the output stream is wrapped in a
     * PrintWriter. The page is "<h1>500</h1>" followed by the trace in a pre block.
     */
    private void simulateJRunStackDump(HttpServletRequest request,
	    Exception e, HttpServletResponse resp) {
	boolean ownwriter = true;
	PrintWriter w = null;

	try {
	    w = resp.getWriter();
	} catch (IOException ioe) {
	    ownwriter = false;
	}

	try {
	    if (!ownwriter)
		w = new PrintWriter(resp.getOutputStream());

	    w.println("<h1>500</h1>");
	    w.println("<pre>");
	    e.printStackTrace(w);
	    w.println("</pre>");

	    w.flush();

	} catch (IOException e1) {
	    e1.printStackTrace();
	}

    }

    /**
     * Matches on a substring of the request implementation's class name.
     */
    private static boolean detectJRun(HttpServletRequest req) {
	return req.getClass().getName().indexOf("jrun.servlet") > -1;
    }

    private void doRequestNoFilter(ServletRequest request,
	    ServletResponse response, FilterChain chain) throws IOException,
	    ServletException {
	chain.doFilter(request, response);
    }

    /**
     * Takes the first Map service registered with LaunchRegistry=true, starts the core with its
     * "conf" value and stores this filter in it. A start-up throwable is rethrown as
     * RuntimeException; a native tracker failure is only printed.
     */
    protected void activate(ComponentContext context) {
    	log("Core component activating.");
    	this.context = context;
    	// get the map to store the new filter in
        ServiceReference sr = null;
        
    	try {
    		sr = context.getBundleContext().getServiceReferences((mapClass == null 
    			                                                    ? mapClass = classForName("java.util.Map") 
    			                                                    : mapClass).getName(), 
    	 			"(LaunchRegistry=true)")[0];
		} catch (InvalidSyntaxException e) {
			e.printStackTrace();
		}
		launchMap = (Map) context.getBundleContext().getService(sr);        
        try {
        	String config = (String) launchMap.get("conf");
        	initClean(config);
        	launchMap.put("servletFilter", this);
        	launchMap.put("FRAPIImplFactory", this);
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
        try {
        	nativeLibraryServiceTracker = new NativeLibraryServiceTracker(context.getBundleContext());
			nativeLibraryServiceTracker.open();
        } catch (Throwable t) {
        	//just log it
			t.printStackTrace();
        }
        log("Core component activated.");
    }
    
    /**
     * Reverses activate: shuts the core down, removes both map entries, then closes the tracker,
     * printing any error from closing.
     */
    public void deactivate(ComponentContext context) {
    	destroy();
    	launchMap.remove("servletFilter");
    	launchMap.remove("FRAPIImplFactory");
        try {
			nativeLibraryServiceTracker.close();
        } catch (Throwable t) {
        	//just log it
			t.printStackTrace();
        }
    }

	/**
	 * Returns a new FRAPIImpl on every call.
	 */
	public FRAPI getFRAPIImpl() {
		return new FRAPIImpl();
	}    
    
    /**
     * Passes the bundle context to FusionReactor.init, unlike init. On any throwable it marks
     * start-up as failed and destroys the core, so doFilter then passes every request straight
     * through.
     */
    public void initClean(String conf) {
	singleton = this;

	try {
	    synchronized (singleton) {
	        if (!initialized) {
	            FusionReactor.init(conf, context.getBundleContext());
	            initialized = true;
	            shutdown = false;
	        }
	    }
	    // When this system property is set, the exception below sends start-up down the failure
	    // path.
	    if(System.getProperty("__FR_BRK_TST_INITFAIL_1") != null)
		throw new Exception("__FR_BRK_TST_INITFAIL_1");	    
	} catch (Throwable t) {
		log("Initialization failed: " + t.getMessage());
	    log(t);
	    logEmergencyStop(t);
	    
	    FusionReactor.startupFailed = true;
	    
	    try
	    {	    	
		   destroy();
	    } catch(Throwable t2) {
	    	System.err.println("FusionReactor - Error(s) on destroy:");
		t2.printStackTrace();
	    }
	}

    }    
    
    /**
     * Container start-up path: the config comes from the "config" init parameter. With a null
     * FilterConfig the flags are set without calling FusionReactor.init.
     */
    public void init(FilterConfig filterConfig) throws ServletException {

	singleton = this;

	try {
	    synchronized (singleton) {
		if (!initialized) {
		    if (filterConfig != null)
			FusionReactor.init(filterConfig.getInitParameter("config"), null);
		    initialized = true;
		    shutdown = false;
		}
	    }
	    if(System.getProperty("__FR_BRK_TST_INITFAIL_1") != null)
		throw new Exception("__FR_BRK_TST_INITFAIL_1");	    
	} catch (Throwable t) {
		log("Initialization failed: " + t.getMessage());
	    log(t);
	    logEmergencyStop(t);
	    
	    FusionReactor.startupFailed = true;
	    
	    try
	    {	    	
		   destroy();
	    } catch(Throwable t2) {
	    	System.err.println("FusionReactor - Error(s) on destroy:");
		t2.printStackTrace();
	    }
	}
    }
    
    /**
     * Writes to standard error directly, so the message appears even when no log service is bound.
     */
    private void logEmergencyStop(Throwable t)
    {

	// dump to console
	System.err.println("---------------------------------------------------------------------------------------");
	System.err.println("FusionReactor - Abnormal Halt");
	System.err.println("---------------------------------------------------------------------------------------");	
	System.err.println("FusionReactor is halting on init.  This means it could not initialize correctly, and is");
	System.err.println("attempting to shut down to protect your J2EE application, which should continue to run.\n");
	System.err.println("The following trace(s) are for diagnostic purposes.\n");
	
	t.printStackTrace(System.err);
	
	System.err.println("---------------------------------------------------------------------------------------");
	
    }

    /**
     * The shutdown flag makes this run once per start. A failure in FusionReactor.destroy is
     * printed, not thrown, so callers such as the init failure path carry on.
     */
    public void destroy() {
		synchronized (singleton) {
		    if (!shutdown) {
		    
		    	initialized = false;
		    
			    shutdown = true;
				try {
				    FusionReactor.destroy();
				} catch(Throwable t)
				{
					// catch it and add some info
					System.err.println("During FR Shutdown:");
					t.printStackTrace();
				}
		    }
		}
    }

    public static FusionReactorCoreFilter getFilter() {
	return singleton;
    }

    /**
     * Logs the product announcement.
     */
	@SuppressWarnings("unused")
    private void announce() {
		// Writes three log lines: the name with its version string, a notice and a start message.
		FusionReactor.log("FusionReactor(tm) " +
	    FusionReactor.getVersionString());
		FusionReactor.log("Copyright (c) 2005-2012 Sample Works Ltd, All Rights Reserved");
	    FusionReactor.log("Filter starting.");
    }

    /**
     * Serves the requested file through the embedded web server.
     */
    private void checkAndServeFile(HttpServletRequest request,
	    HttpServletResponse response) {

	// Parameters and headers are copied into Properties for the embedded server; getHeader keeps
	// only the first value of a repeated header.
	Properties params = new Properties();
	params.putAll(request.getParameterMap());

	Properties headers = new Properties();
	Enumeration e = request.getHeaderNames();
	while (e.hasMoreElements()) {
	    String header = (String) e.nextElement();
	    String value = request.getHeader(header);
	    headers.put(header, value);
	}
	
	Response nanoResponse = FusionReactor.webserver.serve(
		request.getRequestURI(), request.getMethod(), headers, params,
		null, null);
	// The first word of the status line is the code, so "200 OK" becomes 200.
	response.setStatus(Integer.parseInt(nanoResponse.status.split(" ")[0]));
	response.setContentType(nanoResponse.mimeType);
	Iterator i = nanoResponse.header.keySet().iterator();

	while (i.hasNext()) {
	    String name = (String) i.next();
	    response.setHeader(name, nanoResponse.header.getProperty(name));
	}

	try {

	    OutputStream bos = response.getOutputStream();
	    int j = 0;
	    byte[] buff = new byte[1024];

	    // The loop stops when read returns -1 at end of stream or 0, and each chunk is flushed so
	    // the client receives data as it is read.
	    while ((j = nanoResponse.data.read(buff)) > 0) {

		bos.write(buff, 0, j);
	    	bos.flush();
	    }

	    bos.flush();
	} catch (SocketException se) {
	    // connection broken
	} catch (IOException ioe) {
	    // A SocketException means the client connection broke and is ignored; any other
	    // IOException is logged. The data stream is closed in every case.
	    FusionReactorCoreFilter.log(ioe);
	} finally {
	    try {
		if (nanoResponse.data != null)
		    nanoResponse.data.close();
	    } catch (IOException ioe) {
		// ignore
	    }
	}

    }

    /**
     * Determines if request is an amf request.
     */
    public static boolean isAMFRequest(HttpServletRequest request) {
	// Case-insensitive substring test, so "Application/X-AMF" matches; a missing header gives
	// false.
	String contentType = request.getHeader("Content-Type");
	if (contentType != null
		&& contentType
			.toLowerCase()
			.indexOf("application/x-amf") > -1)
	    return true;
	return false;
    }

    /**
     * Determines if the request body is gzip encoded.
     */
    public static boolean isGzipRequest(HttpServletRequest request) {
	// Case-insensitive substring test on Content-Encoding; a missing header gives false.
	String gzipFlag = request.getHeader("Content-Encoding");

	if (gzipFlag != null && gzipFlag.toLowerCase().indexOf("gzip")>-1)
	    return true;

	return false;
    }

    /**
     * Check if request indicates that a gzip response is admissible. Otherwise
     * returns false.
     */
    public static boolean acceptsGzipResponse(HttpServletRequest request) {

	// A missing Accept-Encoding header gives false; any value containing "gzip", in any case,
	// gives true.
	String acceptEncoding = request
		.getHeader("Accept-Encoding");

	if (acceptEncoding != null && acceptEncoding.toLowerCase().indexOf("gzip")>-1) {
	    return true;
	}

	return false;
    }

    /**
     * Cache for the Map class used by the service lookup in activate.
     */
    static Class mapClass;

    /**
     * Turns ClassNotFoundException into an unchecked NoClassDefFoundError that keeps the cause, so
     * callers need no checked exception handling.
     */
    static Class classForName(String name) {
	try {
	    return Class.forName(name);
	} catch (ClassNotFoundException e) {
	    throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
	}
    }

}
