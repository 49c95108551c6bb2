/*
 * Routes HTTP requests for the product's web interface, and runs as an OSGi component that
 * registers itself as an IPageContributor. activate stores the component context, registers this
 * instance and opens a FilteredServiceTracker over IPageContributor services. The static
 * getResponse builds header and parameter maps, then tests the request URI in a fixed order: UEM
 * script, UEM capture, plugin resource, fService, ir/, fhtml redirect, frest, and a reactor
 * command carrying a "p" parameter; anything else is served as a static file. Service references
 * are held in static fields set by the bind methods, so the static request path can reach them.
 */
package com.valbevan.fusionreactor.filter.osgi;

import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.core.universalProcessor.CaseInsensitiveProperties;
import com.valbevan.fusionreactor.http.HTTP;
import com.valbevan.fusionreactor.http.HttpServletRequestProxy;
import com.valbevan.fusionreactor.http.Response;
import com.valbevan.fusionreactor.osgi.IHTMLProvider;
import com.valbevan.fusionreactor.pages.PageContributorImpl;
import com.valbevan.fusionreactor.pages.UEMServe;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.ux.IPageContributor;
import com.valbevan.fusionreactor.plugin.security.IUser;
import com.valbevan.fusionreactor.security.IUserManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

/**
 * This class is a source of html pages to serve. Requests are dispatched either to plugin resources, to the tracked
 * {@link IPageContributor} services, or to static files.
 */
@Component(immediate = true)
public final class PageTracker extends PageContributorImpl {
	/**
	 * Self-contained HTML fragment with inline styles. Its first token is the "<!NOTREADY>"
	 * marker, placed ahead of the styled div.
	 */
	public static final String NOT_READY_RESPONSE = "<!NOTREADY><div style=\"display: block; border: 1px solid #D8000C; margin: 10px auto; padding: 15px 10px 15px 50px; background-color: #FFBABA; width: 90%; position: relative;\">\n"
			+ " <h1>Fusion Reactor</h1>\n"
			+ " <p>Fusion Reactor is not ready please try again in a few seconds.</p>\n"
			+ "</div>";
	/**
	 * Compared case-insensitively with the last URI segment, minus its extension, in
	 * isReactorCommand.
	 */
	private static final String REACTOR = "reactor";

	/**
	 * Static, so it is shared by every caller of isReady; activate sets it only after the tracker
	 * exists.
	 */
	private static boolean ready = false;
	/**
	 * @see FilteredServiceTracker
	 */
	private static FilteredServiceTracker<IPageContributor> tracker;
	/**
	 * Kept statically because the static getResponse passes it to PluginResourceProvider, which
	 * lists bundles through it.
	 */
	private static ComponentContext componentContext;
	/**
	 * The {@link IUserManager}
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private static IUserManager userManager;
	/**
	 * the {@link IVersion} to allow header reporting
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private static IVersion version;
	/**
	 * First source PluginResourceProvider tries for a plugin resource, before it searches the
	 * bundles.
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private static IHTMLProvider htmlProvider;
	/**
	 * the {@link LogService} to allow critical logging.
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private static LogService logger;
	/**
	 * the {@link IFusionLoggerService} to allow standard logging.
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private static IFusionLoggerService frLogger;
	/**
	 * the {@link IODLicenseService}
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IODLicenseService iODLicenseService;

	/**
	 * the {@link IConfiguration} to manage configuration
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private static IConfiguration configuration;

	/**
	 * Each bind method stores its service in the matching static field, and each unbind sets that
	 * field back to null; the static request methods read these fields on every call.
	 */
	protected void bindUserManager(final IUserManager userManager) {
		PageTracker.userManager = userManager;
	}

	protected void unbindUserManager(final IUserManager userManager) {
		PageTracker.userManager = null;
	}

	protected void bindVersion(final IVersion version) {
		PageTracker.version = version;
	}

	protected void unbindVersion(final IVersion version) {
		PageTracker.version = null;
	}

	protected void bindLogger(final LogService logService) {
		logger = logService;
	}

	protected void unbindLogger(final LogService logService) {
		logger = null;
	}

	protected void bindHtmlProvider(final IHTMLProvider htmlProvider) {
		PageTracker.htmlProvider = htmlProvider;
	}

	protected void unbindHtmlProvider(final IHTMLProvider htmlProvider) {
		PageTracker.htmlProvider = null;
	}

	protected void bindFrLogger(final IFusionLoggerService logService) {
		frLogger = logService;
	}

	protected void unbindFrLogger(final IFusionLoggerService logService) {
		frLogger = null;
	}

	protected void bindConfiguration(final IConfiguration configuration) {
		PageTracker.configuration = configuration;
	}

	protected void unbindConfiguration(final IConfiguration configuration) {
		PageTracker.configuration = null;
	}

	/**
	 * Declarative Services binds the mandatory references before calling activate, so userManager
	 * and iODLicenseService are already set when the tracker is built here.
	 */
	@Override
	protected void activate(final ComponentContext context) {
		componentContext = context;
		// Fills the inherited instance field as well as the static copy, because the inherited
		// contributor code works from this.context.
		this.context = context;

		final Dictionary<String, Object> dictionary = getDictionary();
		// The registration handle is kept so that deactivate can unregister exactly this service.
		myRegistration = context.getBundleContext().registerService(IPageContributor.class.getName(), this, dictionary);
		tracker = new FilteredServiceTracker<IPageContributor>(context.getBundleContext(), logger, IPageContributor.class, iODLicenseService, userManager);

		// Set last, so isReady reports true only once registration and the tracker are both in
		// place.
		ready = true;

	}

	@Override
	protected void deactivate(final ComponentContext context) {
		// Cleared first, so isReady turns false before the registration and the tracker go away.
		ready = false;
		myRegistration.unregister();
		tracker.close();
	}

	/**
	 * Identifies if the system is ready to respond to calls.
	 * 
	 * @return true once the component has been activated
	 */
	public static boolean isReady() {
		return ready;
	}

	/**
	 * Each test below uses a substring check on the URI, so the order decides the route. "UEMJS"
	 * is tested before "UEM" because any URI containing the first also contains the second.
	 */
	public static Response getResponse(final HttpServletRequestProxy request) {
		// Built before the user lookup, because extractUserFromCookies reads the cookies from this
		// same map.
		final Map headers = buildHeaders(request);

		// Stores a Boolean that is true whenever the request carries that attribute, whatever the
		// attribute's value.
		headers.put("__fusionreactor_external", request.getAttribute("__fusionreactor_external") != null);
		final Map parameters = buildParameters(request);
		final InetAddress clientAddress = getClientAddress(request.getRemoteAddr());
		// May yield null; the code below then passes an empty user name to contributors.
		final IUser user = userManager.extractUserFromCookies(headers);

		// Any value of this system property turns on request logging as JSON; for "p" commands the
		// response is logged as well.
		if (System.getProperty("frdumprequests") != null) {
			frLogger.log("frRequests", Level.INFO, requestToLog(request, headers, parameters, clientAddress, user));
		}

		if (isUEMFileRequest(request)) {
			return UEMServe.response();
		}

		if (isUEMCapture(request)) {
			return getResponse(headers, parameters, user, clientAddress, request.getMethod(), request.getRequestURI(), "uemCapture");
		}

		if (isPluginResourceRequest(request)) {
			String uri = request.getRequestURI();
			// This normalisation must match isPluginResourceRequest step for step, or the
			// "plugin/" cut below would remove the wrong characters.
			String path = configuration.getStringValue("j2ee.path");
			if (path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}
			final String suffix = configuration.getStringValue("j2ee.command_suffix");

			// Example: path "/fr/" is trimmed to "/fr", so URI "/fr/plugin/b/a.js" becomes
			// "/plugin/b/a.js", then "plugin/b/a.js" once the slash is dropped, then "b/a.js"
			// after the cut. The provider takes bundle "b" and resource "/a.js" from that.
			uri = uri.substring(path.length());
			if (uri.startsWith(suffix)) {
				uri = uri.substring(suffix.length());
			}

			// Drops the characters before the first '/', for example "x/plugin/b/a.js" becomes
			// "/plugin/b/a.js". The loop runs only when a '/' exists, so it always ends.
			if (!uri.startsWith("/") && uri.contains("/")) {
				while (!uri.startsWith("/")) {
					uri = uri.substring(1);
				}
			}
			if (uri.startsWith("/")) {
				uri = uri.substring(1);
			}
			uri = uri.substring("plugin/".length());
			final PluginResourceProvider prp = new PluginResourceProvider(htmlProvider, uri, componentContext);

			try {
				// Fills the provider's mime type and stream; any lookup failure becomes a
				// plain-text 404 below.
				prp.getResource();
			} catch (final ResourceNotFoundException rnfe) {
				logger.log(LogService.LOG_ERROR, "Failed to retrieve resource. " + request.getRequestURI());
				logger.log(LogService.LOG_ERROR, rnfe.toString());
				return new Response("404 Not Found", "text/plain", rnfe.toString());
			}

			final Response response = new Response("200 OK", prp.getMime(), prp.getStream());
			response.addHeader("Last-Modified", HTTP.getStartTime());
			// Expires is set 60,000 ms (one minute) ahead, and Last-Modified is the start time, so
			// browsers may briefly cache plugin assets.
			response.addHeader("Expires", HTTP.dateFormat(new Date(System.currentTimeMillis() + 1000 * 60)));
			response.addHeader("Cache-Control", "private");
			final String versionString = getVersion();
			if (versionString != null) {
				response.addHeader("FusionReactor-Version", versionString);
			}
			return response;
		}

		if (isEdDataRequest(request)) {
			return getResponse(headers, parameters, user, clientAddress, request.getMethod(), request.getRequestURI(), "fService");
		}

		if (isIrCommand(request)) {
			return getResponse(headers, parameters, user, clientAddress, request.getMethod(), request.getRequestURI(), "ir");
		}

		// Old "fhtml" URIs get a refresh-to-home page. Example: "/fr/x.fhtml" with path "/fr"
		// gives "/fr.fhtml/" followed by the home index command.
		if (isOldCommand(request)) {
			String uri = request.getRequestURI().trim();

			String path = configuration.getStringValue("j2ee.path");
			if (path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}

			if (uri.contains(".")) {
				final String suffix = uri.substring(uri.lastIndexOf("."));
				path += suffix;
			}

			if (!path.endsWith("/")) {
				path += "/";
			}

			return new Response("301 Moved Permanently", "text/html", "<meta http-equiv=\"refresh\" content=\"0;url=" + path + Link.indexCommand("home") + "\">");
		}

		if (isRestCommand(request)) {
			return getResponse(headers, parameters, user, clientAddress, request.getMethod(), request.getRequestURI(), "rest");
		}

		// The "p" parameter names the contributor page, and it is used only when the URI itself is
		// a reactor command or the bare configured path.
		final String id = (String) parameters.get("p");
		if (id != null && isReactorCommand(request.getRequestURI())) {
			final Response response = getResponse(headers, parameters, user, clientAddress, request.getMethod(), request.getRequestURI(), id);
			if (System.getProperty("frdumprequests") != null) {
				frLogger.log("frRequests", Level.INFO, response.toString());
			}
			return response;
		}

		// Fallback when no command pattern matched.
		return serveFile(request.getRequestURI().trim(), headers);
	}

	private static boolean isUEMFileRequest(final HttpServletRequestProxy request) {
		return isFusionCommand(request.getRequestURI(), "UEMJS");
	}

	private static boolean isUEMCapture(final HttpServletRequestProxy request) {
		return isFusionCommand(request.getRequestURI(), "UEM");
	}

	private static boolean isFaviconRequest(final String uri) {
		return uri.contains("favicon");
	}

	private static String requestToLog(final HttpServletRequestProxy request, final Map headers, final Map parameters,
			final InetAddress clientAddress,
			final IUser user) {
		final String url = request.getRequestURI();
		final Map<String, String> map = new HashMap<String, String>();
		map.put("URL", url);
		map.put("ClientAddress", clientAddress.toString());
		map.put("User", user == null ? "--none--" : user.getUserName());
		map.put("Headers", SerializeJson.serialize(headers).toString());
		map.put("Parameters", SerializeJson.serialize(parameters).toString());
		return SerializeJson.serialize(map).toString();
	}

	private static boolean isEdDataRequest(final HttpServletRequestProxy request) {
		return isFusionCommand(request.getRequestURI(), "fService");
	}

	/**
	 * Applies the same path and suffix stripping as the plugin branch of getResponse and reports
	 * whether what remains starts with "plugin/".
	 */
	private static boolean isPluginResourceRequest(final HttpServletRequestProxy request) {
		String uri = request.getRequestURI();
		String path = configuration.getStringValue("j2ee.path");
		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		final String suffix = configuration.getStringValue("j2ee.command_suffix");

		uri = uri.substring(path.length());
		if (uri.startsWith(suffix)) {
			uri = uri.substring(suffix.length());
		}

		if (!uri.startsWith("/") && uri.contains("/")) {
			while (!uri.startsWith("/")) {
				uri = uri.substring(1);
			}
		}
		if (uri.startsWith("/")) {
			uri = uri.substring(1);
		}
		return uri.startsWith("plugin/");
	}

	private static boolean isOldCommand(final HttpServletRequestProxy request) {
		return isFusionCommand(request.getRequestURI(), "fhtml");
	}

	private static boolean isRestCommand(final HttpServletRequestProxy request) {
		return isFusionCommand(request.getRequestURI(), "frest");
	}

	private static boolean isIrCommand(final HttpServletRequestProxy request) {
		return isFusionCommand(request.getRequestURI(), "ir/");
	}

	/**
	 * A case-sensitive substring test anywhere in the URI, not a path-segment match.
	 */
	private static boolean isFusionCommand(final String uri, final String command) {
		return uri.contains(command);
	}

	/**
	 * Looks up a contributor whose "__page_guid" equals id, filtered by user name. When none is
	 * found, the result is still "200 OK", carrying a JSON not-found page.
	 */
	private static Response getResponse(final Map headers, final Map parameters, final IUser user, final InetAddress clientAddress, final String method,
			final String url, final String id) {
		final Map<String, String> props = new HashMap<String, String>();
		props.put("__page_guid", id);
		final IPageContributor pageContributor = tracker.find(new DictionaryWrapper(props), user == null ? "" : user.getUserName());
		if (pageContributor == null) {
			return new Response("200 OK", "application/json", errorResponse(id));
		}

		final IPageContributor.IResponse response;
		InputStream content;
		try {
			// Locking on the contributor's class serialises doCommand across every instance of
			// that class, not just this one.
			synchronized (pageContributor.getClass()) {
				response = pageContributor.doCommand(parameters, headers, user == null ? "" : user.getUserName(), clientAddress, url, method);
			}
			content = response.getInputStream();
		} catch (final Exception e) {
			// A thrown exception becomes a "200 OK" JSON exception page, so the client always gets
			// JSON here.
			content = new ByteArrayInputStream(ResponsePage.exceptionResponse(e).toJSONString().getBytes());
			return new Response("200 OK", "application/json", content);
		}

		if (content == null) {
			// A null stream from the contributor becomes a redirect to the login command.
			content = new ByteArrayInputStream(Link.redirectCommand(Link.reactorCommand("login")).getBytes());
		}
		final Response retResponse = new Response(response.getStatus(), response.getMime(), content);

		Map responseHeaders = response.getHeaders();
		if (responseHeaders == null) {
			responseHeaders = new HashMap();
		}

		// Added after the contributor's own headers, so these no-cache values replace any of the
		// same name.
		responseHeaders.put("Cache-Control", "no-cache, no-store, must-revalidate");
		responseHeaders.put("Pragma", "no-cache");
		responseHeaders.put("Expires", "0");

		final String versionString = getVersion();
		if (versionString != null) {
			responseHeaders.put("FusionReactor-Version", versionString);
		}
		final Set set = responseHeaders.keySet();
		for (final Object key : set) {
			retResponse.addHeader((String) key, (String) responseHeaders.get(key));
		}
		return retResponse;

	}

	/**
	 * A host name that cannot be resolved yields null instead of an exception.
	 */
	private static InetAddress getClientAddress(final String remoteAddr) {
		try {
			return InetAddress.getByName(remoteAddr);
		} catch (final UnknownHostException e) {
			return null;
		}
	}

	/**
	 * If this is a reactor command or root access
	 *
	 * @param requestURI
	 * @return
	 */
	private static boolean isReactorCommand(final String requestURI) {
		if (requestURI == null) {
			return false;
		}
		// An exact match with the configured path counts as root access.
		if (requestURI.equals(configuration.getStringValue("j2ee.path"))) {
			return true;
		}
		// Example: "/fr/Reactor.cfm" gives "Reactor.cfm", then "Reactor", which matches REACTOR
		// regardless of case.
		String command = requestURI.substring(requestURI.lastIndexOf('/') + 1);
		command = command.substring(0, command.lastIndexOf('.') == -1 ? command.length() : command.lastIndexOf('.'));
		return command.equalsIgnoreCase(REACTOR);
	}

	private static Response serveFile(final String url, final Map headers) {
		final String path = configuration.getStringValue("j2ee.path");
		// A request for exactly the configured root is redirected to the home command instead of
		// being served as a file.
		if (url.equals(path)) {
			return new Response("301 Moved Permanently", "text/html", "<meta http-equiv=\"refresh\" content=\"0;url=" + path + Link.indexCommand("home") + "\">");
		}

		final String uri;
		if (path.endsWith("/")) {
			// Keeps the path's trailing slash in the remainder: path "/fr/" and URL
			// "/fr/css/a.css" give "/css/a.css", the same as path "/fr" does.
			uri = url.substring(path.length() - 1);
		} else {
			uri = url.substring(path.length());
		}

		String subUri = uri;
		// Trims any leading characters before the first '/'; a remainder with no '/' ends up
		// empty.
		while (!subUri.startsWith("/") && subUri.length() > 0) {
			subUri = subUri.substring(1);
		}

		final File file = new File(configuration.getStringValue("html_path"));

		// Files come from the "html_path" directory, and "list.directories" decides whether
		// directory listings are allowed.
		return HTTP.serveFile(subUri, headers, file, configuration.getBooleanValue("list.directories"));
	}

	/**
	 * Several values for one key are joined with commas, e.g. ["1","2"] gives "1,2". An empty
	 * value array makes the final substring throw; the outer catch swallows that, so the map keeps
	 * only the keys read so far and the license check is skipped.
	 */
	private static Map buildParameters(final HttpServletRequestProxy request) {
		final Map parameter = new HashMap();
		try {
			final Set keys = request.getParameterMap().keySet();
			for (final Object key : keys) {
				final String[] values = (String[]) request.getParameterMap().get(key);
				String value = "";
				for (final String s : values) {
					value += (s + ',');
				}
				value = value.substring(0, value.length() - 1);
				try {
					// UTF-8 decoding is tried first, and Formatter.urlUnEscape is used if it
					// throws.
					parameter.put(key.toString(), URLDecoder.decode(value, "UTF-8"));
				} catch (final Exception e) {
					parameter.put(key.toString(), Formatter.urlUnEscape(value));
				}
			}

			PageTracker.checkForLicenceUpload(request, parameter);

		} catch (final Throwable e) {
			// ignore
		}
		return parameter;
	}

	/**
	 * If the parameters contain request contains a license update go and get it.
	 *
	 * @param request
	 * @param params
	 */
	private static void checkForLicenceUpload(final HttpServletRequestProxy request, final Map params) {
		// Acts only on multipart/form-data posts carrying a "licenseform" parameter. It reads the
		// request body into the "license" entry, and if that fails the entry is left out.
		final String ct = request.getContentType();
		if (ct != null && ct.startsWith("multipart/form-data") && request.getParameter("licenseform") != null) {
			try {
				final BufferedInputStream bin = new BufferedInputStream(request.getInputStream());
				params.put("license", HTTP.retrieveLicense(bin));
			} catch (Exception e) {
				// ignore
			}
		}
	}

	/**
	 * Get the headers from the request. These will get passed to the page contributors.
	 *
	 * @param request
	 * @return the headers as a map
	 */
	private static Map buildHeaders(final HttpServletRequestProxy request) {
		final Properties head = new CaseInsensitiveProperties();
		final Enumeration e = request.getHeaderNames();
		while (e.hasMoreElements()) {
			final String header = (String) e.nextElement();
			final String value = request.getHeader(header);
			head.put(header, value);
		}
		// Always replaces the client's Content-Type, so contributors see "application/json" in
		// this map whatever was sent.
		head.put("Content-Type", "application/json");
		return head;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	protected String getPageId() {
		return "referenceNotFound";
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void doCommand() throws Exception {
		// Answers with a 404 JSON not-found page named after the requested "p" parameter.
		setPageString(errorResponse(parameters.get("p").toString()), "application/json", "404 Not Found");
	}

	/**
	 * Logs only when the fusion logger is bound. The result serves as the 200 body when no
	 * contributor is found and as the 404 body in doCommand.
	 */
	public static String errorResponse(final String page) {
		if (frLogger != null)
			frLogger.log("The given command was not found: " + page);
		final PageBuilder builder = new PageBuilder("notfound", "System not ready.");
		builder.setShowHeading(false);
		builder.addCustomSection("_404", "404full");
		return builder.toJSONString();
	}

	private static String getVersion() {
		// Copied to a local so the null check and the call use the same reference even if
		// unbindVersion runs in between.
		final IVersion v = version;
		if (v != null) {
			return v.getVersion();
		}
		return null;
	}

	protected void bindIODLicenseService(final IODLicenseService iODLicenseService) {
		this.iODLicenseService = iODLicenseService;
	}

	protected void unbindIODLicenseService(final IODLicenseService service) {
		// Clears the field only if it still holds the service being unbound, so a late unbind of
		// an older service cannot wipe a newer binding.
		if (this.iODLicenseService == service) {
			this.iODLicenseService = null;
		}
	}
}
