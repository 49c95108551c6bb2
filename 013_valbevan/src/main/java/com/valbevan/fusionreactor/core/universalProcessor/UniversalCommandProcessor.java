/*
 * Routes every request for the monitoring UI to a command object chosen by the first path segment
 * after the configured j2ee.path. Requests arrive either from a servlet container through
 * j2eeEntry or from the embedded NanoHTTPD server through nanoEntry. j2eeEntry copies servlet
 * parameters and headers into Properties, delegates to nanoEntry, then streams the returned
 * Response back unless it was already served. doUniversalProcessor authenticates by cookie or
 * login form, runs a few pre-license commands, blocks non-exempt commands when unlicensed, forces
 * a login redirect when needed, then configures and runs the matching AbstractCommand. Private
 * helpers build HTML error pages for privilege, licensing and activation failures.
 */
package com.valbevan.fusionreactor.core.universalProcessor;

import com.valbevan.fusionreactor.commands.AbstractCommand;
import com.valbevan.fusionreactor.commands.FActivateLicense;
import com.valbevan.fusionreactor.commands.FAjax;
import com.valbevan.fusionreactor.commands.FArchiveStatus;
import com.valbevan.fusionreactor.commands.FCSS;
import com.valbevan.fusionreactor.commands.FCancel;
import com.valbevan.fusionreactor.commands.FConfigure;
import com.valbevan.fusionreactor.commands.FConfigurePassword;
import com.valbevan.fusionreactor.commands.FConfigureRemotely;
import com.valbevan.fusionreactor.commands.FCpu;
import com.valbevan.fusionreactor.commands.FCrashStats;
import com.valbevan.fusionreactor.commands.FDebug;
import com.valbevan.fusionreactor.commands.FDebugInternal;
import com.valbevan.fusionreactor.commands.FGc;
import com.valbevan.fusionreactor.commands.FHistory;
import com.valbevan.fusionreactor.commands.FInstance;
import com.valbevan.fusionreactor.commands.FJDBCLoad;
import com.valbevan.fusionreactor.commands.FJDBCTime;
import com.valbevan.fusionreactor.commands.FKill;
import com.valbevan.fusionreactor.commands.FMemory;
import com.valbevan.fusionreactor.commands.FMemoryHeapNonHeap;
import com.valbevan.fusionreactor.commands.FMemoryMXBeans;
import com.valbevan.fusionreactor.commands.FMetrics;
import com.valbevan.fusionreactor.commands.FPluginRedir;
import com.valbevan.fusionreactor.commands.FPluginStatus;
import com.valbevan.fusionreactor.commands.FPluginSystemStatus;
import com.valbevan.fusionreactor.commands.FRedirect;
import com.valbevan.fusionreactor.commands.FRequestDetail;
import com.valbevan.fusionreactor.commands.FRequestLoad;
import com.valbevan.fusionreactor.commands.FRequestTime;
import com.valbevan.fusionreactor.commands.FReset;
import com.valbevan.fusionreactor.commands.FSendEmail;
import com.valbevan.fusionreactor.commands.FSetDefaultHomepage;
import com.valbevan.fusionreactor.commands.FShowThreads;
import com.valbevan.fusionreactor.commands.FSoftKill;
import com.valbevan.fusionreactor.commands.FStatus;
import com.valbevan.fusionreactor.commands.FTrace;
import com.valbevan.fusionreactor.commands.FUploadLicense;
import com.valbevan.fusionreactor.commands.ec.FEnterpriseContent;
import com.valbevan.fusionreactor.commands.fhtml.FHtml;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.FusionRequest;
import com.valbevan.fusionreactor.core.HelpTool;
import com.valbevan.fusionreactor.core.probe.MemoryProbe;
import com.valbevan.fusionreactor.core.security.InsufficientPrivilegeException;
import com.valbevan.fusionreactor.core.security.User;
import com.valbevan.fusionreactor.core.security.UserManager;
import com.valbevan.fusionreactor.fac.rest.RestProcessor;
import com.valbevan.fusionreactor.filter.FusionReactorCoreFilter;
import com.valbevan.fusionreactor.flexigraph.FlexiGraphCommandDispatcher;
import com.valbevan.fusionreactor.licensing.AutomaticActivationUnavailableException;
import com.valbevan.fusionreactor.licensing.FusionLicenseManager;
import com.valbevan.fusionreactor.licensing.FusionReactorLicenseManager;
import com.valbevan.fusionreactor.licensing.InvalidActivationKeyException;
import com.valbevan.fusionreactor.licensing.LicenseActivationException;
import com.valbevan.fusionreactor.licensing.LicenseException;
import com.valbevan.fusionreactor.metrics.LocalMetricsFactory;
import com.valbevan.fusionreactor.nanohttpd.NanoHTTPD;
import com.valbevan.fusionreactor.nanohttpd.Response;
import com.valbevan.fusionreactor.nanohttpd.RestrictedNanoHTTPD;
import com.valbevan.fusionreactor.pages.commands.ServiceCommand;
import com.valbevan.fusionreactor.ui.Layout;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The Processor for all FusionReactor commands, through paths, corresponding to those commands, being visited.
 * This class delegates processing to other command classes, applying licensing rules where appropriate.
 * Requests are handled from either NanoHTTPD or a Servlet.
 *
 * @see User
 * @see LicenseException
 * @see RestrictedNanoHTTPD
 */
@SuppressWarnings("unchecked")
public class UniversalCommandProcessor {

    /**
     * Always null. The login branch of doUniversalProcessor declares a local variable with the
     * same name, which shadows this field inside that block.
     */
    private final User authenticatedUser = null;
    /**
     * Channel name passed to AuthenticationTimer.instance, so every login-form attempt handled
     * here shares one throttling timer regardless of username or caller address.
     */
    private static final String LOGIN_CHANNEL = "UI_LOGIN";

    /**
     * Process a request from J2EE.
     *
     * @param request  servlet request from J2EE
     * @param response servlet response from J2EE
     * @throws IOException thrown as we are using the servlet model
     */
    public void j2eeEntry(HttpServletRequest request, HttpServletResponse response) throws IOException {

        // Parameters are flattened into Properties, which map each name to a single string,
        // because nanoEntry and every command work with that form.
        Properties params = new Properties();
        Set keys = request.getParameterMap().keySet();
        Iterator i = keys.iterator();
        while (i.hasNext()) {
            String name = (String)i.next();
            // Only the first value of a repeated parameter survives; for a query of ?a=1&a=2 the
            // commands see a=1 and the second value is dropped.
            params.put(name, request.getParameterMap().get(name)[0]);
        }

        // Headers are collected into CaseInsensitiveProperties before dispatch. getHeader returns
        // only the first value of a repeated header, so each name maps to one string here.
        Properties headers = new CaseInsensitiveProperties();
        Enumeration e = request.getHeaderNames();
        while (e.hasMoreElements()) {
            String header = (String)e.nextElement();
            String value = request.getHeader(header);
            headers.put(header, value);
        }

        //multipart/form-data
        String ct = request.getContentType();
        // Multipart bodies are not decoded into the parameter map, so a license upload is parsed
        // from the raw input stream. The licenseform flag is the query parameter placed on the
        // upload form's action by getExpiredResponse, which marks the post as a license upload.
        if (ct != null && ct.startsWith("multipart/form-data") && request.getParameter("licenseform") != null) {
            try {
                BufferedInputStream bin = new BufferedInputStream(request.getInputStream());
                // The extracted license is stored under the license parameter for the upload
                // command; any failure while parsing is swallowed, so params simply lack that
                // entry.
                params.put("license", NanoHTTPD.retrieveLicense(bin));
            } catch (Exception ex) {
                // ignore a failed license upload
            }
        }

        // The proxy gives stream-writing commands such as fService, frest and fdebug direct access
        // to the servlet output. Those commands mark their Response served, and the copy-back
        // below is then skipped.
        ResponseProxy proxy = new ResponseProxy(response);
        // The remote address string is turned into an InetAddress so both entry points pass the
        // same type onward; for a numeric IP literal getByName builds the address without a name
        // lookup.
        Response nanoResponse = nanoEntry(request.getRequestURI(), request.getMethod(), headers, params,
            InetAddress.getByName(request.getRemoteAddr()), proxy);

        // fix up response - if nanohttpd handled the response then leave it
        if (!nanoResponse.served) {
            response.setContentType(nanoResponse.mimeType);
            // Status strings carry a code and a reason phrase, for example "307 Temporary
            // Redirect"; splitting on the space and parsing the first token yields 307 for
            // setStatus.
            response.setStatus(Integer.parseInt(nanoResponse.status.split(" ")[0]));
            // Headers and content type are set before any body bytes are written, because the
            // servlet response commits its headers once output begins and later header changes
            // would be lost.
            Iterator headerIterator = nanoResponse.header.keySet().iterator();
            while (headerIterator.hasNext()) {
                String name = (String)headerIterator.next();
                response.setHeader(name, nanoResponse.header.getProperty(name));
            }
            try {
                // Copies the body in 1024-byte chunks, flushing after each one so large pages
                // reach the client progressively; read returns -1 at end of stream, which ends the
                // loop.
                OutputStream bos = response.getOutputStream();
                int j = 0;
                byte[] buff = new byte[1024];
                while ((j = nanoResponse.data.read(buff)) > 0) {
                    bos.write(buff, 0, j);
                    bos.flush();
                }
                bos.flush();
                response.getOutputStream().flush();
                response.getOutputStream().close();
            } catch (IOException ioe) {
                //request has gone away
                if (!(ioe instanceof SocketException)) {
                    // A SocketException means the client has disconnected mid-transfer and is not
                    // worth logging; any other I/O failure is passed to the filter log.
                    FusionReactorCoreFilter.log(ioe);
                }
            } finally {
                // The body stream is closed in finally whether or not the copy completed, so a
                // broken connection does not leave the command's stream open.
                try {
                    if (nanoResponse.data != null)
                        nanoResponse.data.close();
                } catch (IOException ioe) {
                    // ignore
                }
            }
        }
    }

    /**
     * Process a request from NanoHTTPD.
     *
     * @param uri           uri of request
     * @param method        http method of request
     * @param headers       headers from the request
     * @param params        parameters from the request
     * @param remoteAddress calling address of the request
     * @param proxy         a proxy for the response that is flushed direct to the clients outputStream
     * @return a response to the request
     */
    public Response nanoEntry(String uri, String method, Properties headers, Properties params, InetAddress remoteAddress,
        ResponseProxy proxy) {
        // Both entry points converge here, so licensing, login handling and dispatch are identical
        // whether the request came through the servlet filter or the embedded server.
        return doUniversalProcessor(uri, method, headers, params, remoteAddress, proxy);
    }

    /**
     * Command names allowed through the license gate in doUniversalProcessor. Matching uses
     * Vector.contains, which is exact and case-sensitive, so "fService" is exempt but "fservice"
     * is not.
     */
    private static Vector licenseExemptCommands = new Vector();

    // initialize the list of commands to allow when FR is unlicensed
    static {
        licenseExemptCommands.add("fenterprisecontent");
        licenseExemptCommands.add("fService");
        licenseExemptCommands.add("fg");
        licenseExemptCommands.add("fcss");
        licenseExemptCommands.add("frest");
    }

    /**
     * @param command a command to check if it is exempt from the filter
     * @return true if the command is exempt
     */
    public boolean isExempt(String command) {
        // A null command is never exempt; otherwise the result is a plain membership test against
        // the static list filled in the initializer above.
        if (command != null && licenseExemptCommands.contains(command)) {
            return true;
        }
        return false;
    }

    private Response doUniversalProcessor(String uri, String method, Properties headers, Properties params, InetAddress remoteAddress,
        ResponseProxy proxy) {

        // Until FusionReactor.started is set, every request gets a 500 plain-text page and neither
        // the user manager nor the license manager is touched.
        if (!FusionReactor.started) {
            return generateExceptionResponse(new Exception("FusionReactor is not ready."));
        }

        // Declared outside the try so the InsufficientPrivilegeException handler can name the user
        // in its access error page.
        User user = null;

        // Set when the login timer refuses another attempt; it blocks even correct credentials and
        // adds delay=true to the failed-login redirect further down.
        boolean authenticationDelay = false;
        try {
            FusionLicenseManager licMgr = FusionReactorLicenseManager.getInstance();

            // One Response is created up front and shared by every branch, so the cache headers
            // added next appear on all pages built from it.
            Response returnResponse = RestrictedNanoHTTPD.generateNewResponse();

            boolean loginFailed = false;
            boolean loginDisabled = false;
            boolean authenticatedThisTime = false;

            // must-revalidate together with an Expires value in the past makes browsers refetch
            // each monitoring page instead of showing stale data.
            returnResponse.addHeader("Cache-Control", "must-revalidate");
            returnResponse.addHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");

            //cookie authentication first...
            user = FusionReactor.userManager.extractUserFromCookies(headers);

            //username/password authentication (fhtml command) second...
            if (params.containsKey("loginpagepassword")) {
                // A form login replaces the cookie user only on success. On failure, user keeps
                // whatever the cookie produced, but loginFailed later forces the login redirect
                // anyway.
                String username = params.getProperty("username");
                String password = params.getProperty("loginpagepassword");

                // namedUser is looked up by name alone, so loginDisabled reflects the account's
                // state even when validateCredential yields null for a wrong password.
                User authenticatedUser = FusionReactor.userManager.validateCredential(username, password);
                User namedUser = FusionReactor.userManager.getUser(username);
                loginDisabled = namedUser != null && namedUser.isDisabled();

                AuthenticationTimer timer = AuthenticationTimer.instance(LOGIN_CHANNEL);
                // canAttempt is checked on every form submission; while it returns false the login
                // is refused, whatever the credentials.
                authenticationDelay = !timer.canAttempt();

                // Success needs matching credentials, an enabled account and no active throttle;
                // failing any one of the three takes the else branch.
                if (authenticatedUser != null && !authenticatedUser.isDisabled() && !authenticationDelay) {
                    user = authenticatedUser;
                    // no-cache="set-cookie" asks shared caches not to store the Set-Cookie header.
                    // The cookie is HttpOnly and scoped to Path=/ so every command path receives
                    // it.
                    returnResponse.addHeader("Cache-Control", "no-cache=\"set-cookie\"");
                    returnResponse.addHeader("Set-Cookie", FusionReactor.getCookieName() + "=" + UserManager
                        .generateAuthenticationCookie(user) + ";Path=/;HttpOnly");

                    // show the about page when the activation period has expired
                    if (licMgr.getLicenseStatus().equals(FusionLicenseManager.LicenseStatus.ACTIVATION_PERIOD_EXIPRED)) {
                        // With the activation period expired, a successful login returns the about
                        // page immediately and skips dispatch. mode=about is set on a fresh
                        // Properties, so none of the request's own parameters reach FHtml.
                        FHtml commandUnit = new FHtml();
                        Properties p = new Properties();
                        p.setProperty("mode", "about");
                        commandUnit.configure(FusionReactor.configuration, headers, p, user);
                        commandUnit.doCommand(new Object[]{returnResponse});

                        byte[] bytes = commandUnit.getReturnPage().getBytes();
                        returnResponse.data = new ByteArrayInputStream(bytes);

                        return returnResponse;
                    }

                } else {
                    // Also covers an account that validated but is disabled, so the redirect below
                    // explains the disabled state rather than reporting a wrong password.
                    if (authenticatedUser != null && authenticatedUser.isDisabled()) {
                        loginDisabled = true;
                    }
                    // A failure is recorded with the timer only when a mode parameter is present
                    // and is not "login"; a submission with no mode parameter records nothing.
                    if (params.getProperty("mode") != null && !params.getProperty("mode").equals("login")) {
                        timer.recordFailure(params.getProperty("username"), params.getProperty("password"), remoteAddress);
                    }
                    loginFailed = true;
                    // Overwriting the cookie with UNAUTH and Max-Age=0 deletes any stored session
                    // cookie, so the stale cookie user cannot carry over to later requests.
                    returnResponse.header
                        .setProperty("Set-Cookie", FusionReactor.getCookieName() + "=UNAUTH;Path=/;Max-Age=0");
                }
            }

            boolean manualMimeType = false;
            // Splitting "/fr/fhtml" on "/" gives ["", "fr", "fhtml"], three elements. "/fr" or
            // "/fr/" give two, because trailing empty strings are dropped, so they carry no
            // command.
            String[] components = uri.split("/");

            returnResponse.mimeType = "text/html;charset=UTF-8";
            if (components.length <= 2) {
                // no FR command specified in the path; redirect to main page
                FusionReactor.debug("[UCP] No FR command specified; request abandoned.");
                // A 301 with a Location header is paired with a meta-refresh body, so clients that
                // ignore the header still reach the main page.
                returnResponse.status = "301 Moved Permanently";
                String url = Layout.frHtml("main");
                returnResponse.addHeader("Location", url);
                returnResponse.mimeType = "text/html;charset=UTF-8";
                String tag = ("<meta http-equiv=\"refresh\" content=\"0;url=" + url + "\">");
                returnResponse.data = new ByteArrayInputStream(tag.getBytes());
                return returnResponse;
            }

            // match the command name after the configured path
            Pattern regex = Pattern
                .compile("^" + FusionReactor.configuration.getStringValue("j2ee.path", "/") + "([A-Za-z.]*)(.*)");
            // The pattern is "^" plus j2ee.path, then letters and dots, then the rest. With path
            // "/fr/" and uri "/fr/fhtml/x", group 1 is "fhtml". find fails only when the uri does
            // not start with the path.
            Matcher m = regex.matcher(uri);
            if (!m.find()) {
                returnResponse.status = "404 Not Found";
                returnResponse.mimeType = "text/html;charset=UTF-8";
                returnResponse.data = new ByteArrayInputStream("404: No FusionReactor command was specified.".getBytes());
                return returnResponse;
            }

            // extract the command
            String command = m.group(1);

            // strip the optional configured command suffix
            String commandSuffix = FusionReactor.configuration.getStringValue("j2ee.command_suffix", "");

            AbstractCommand commandUnit = null;
            if (!commandSuffix.equals("")) {
                // With suffix ".cfm", "fhtml.cfm" becomes "fhtml". lastIndexOf must be greater
                // than 0, so a name that lacks the suffix or consists only of it goes to the else
                // branch.
                if (command.lastIndexOf(commandSuffix) > 0) {
                    command = command.substring(0, command.lastIndexOf(commandSuffix));
                } else {
                    // wrong command, redirect to main:
                    returnResponse.status = "200 OK";
                    // This branch only fills the response with a refresh body and does not return.
                    // Processing continues with the unstripped command, and later branches may
                    // overwrite status and data.
                    returnResponse.mimeType = "text/html;charset=UTF-8";
                    String tag = ("<meta http-equiv=\"refresh\" content=\"0;url=" + Layout.frHtml("main") + "\">");
                    returnResponse.data = new ByteArrayInputStream(tag.getBytes());
                }
            }

            // Computed after the suffix is stripped, so "fcss.cfm" is treated as the exempt fcss
            // command.
            boolean exempt = isExempt(command);

            // The branches from here through manualActivation run before the license and login
            // gates, so they work without a valid license or session. All of them return at once
            // except manualActivation.
            if (command.equals("fUploadLicense")) {
                commandUnit = new FUploadLicense();
                commandUnit.configure(FusionReactor.configuration, headers, params, user);
                // The upload command receives params, which include the license extracted by
                // j2eeEntry. The response is returned exactly as the command left it, so the
                // command must set status and body itself.
                commandUnit.doCommand(new Object[]{params, returnResponse, remoteAddress});
                return returnResponse;
            } else if (command.equals("fcss")) {
                commandUnit = new FCSS();
                commandUnit.configure(FusionReactor.configuration, headers, params, user);
                commandUnit.doCommand(new Object[]{remoteAddress, returnResponse});
                // The stylesheet is served as text/css with status 200 even before login, because
                // the login and expired pages need it.
                returnResponse.data = new ByteArrayInputStream(commandUnit.getReturnPage().getBytes());
                returnResponse.status = "200 OK";
                returnResponse.mimeType = "text/css";
                return returnResponse;
            } else if (command.equals("fService")) {
                // ServiceCommand writes straight to the proxy's output stream and returns its own
                // Response, so nothing prepared on returnResponse is used.
                ServiceCommand service = new ServiceCommand(headers, params, proxy.getOutputStream(), remoteAddress);
                return service.doService();
            } else if (command.equals("frest")) {
                // The REST processor writes through the proxy. The empty Response marked served
                // tells j2eeEntry that there is nothing to copy back.
                RestProcessor rp = new RestProcessor(uri, method, headers, params, proxy, remoteAddress);
                rp.process();
                Response response = new Response();
                response.served = true;
                return response;
            } else if (command.equals("fredirect")) {
                commandUnit = new FRedirect();
                commandUnit.configure(FusionReactor.configuration, headers, params, user);
                // The redirect is replaced by the expired page only when unlicensed, a location
                // parameter exists, and location contains none of fUploadLicense, fcss, fService
                // or frest. This is a substring test on the whole location text.
                commandUnit.doCommand(new Object[]{remoteAddress, returnResponse});
                // when unlicensed, show the license page instead of redirecting, unless the target
                // is one of the commands allowed while unlicensed
                if (!licMgr.isLicensed() && params.get("location") != null &&
                    params.get("location").toString().indexOf("fUploadLicense") <= -1 &&
                    params.get("location").toString().indexOf("fcss") <= -1 &&
                    params.get("location").toString().indexOf("fcss") <= -1 &&
                    params.get("location").toString().indexOf("fService") <= -1 &&
                    params.get("location").toString().indexOf("frest") <= -1) {
                    // A license store the process cannot read or write gets its own explanatory
                    // page instead of the generic expired page.
                    if (licMgr.getLicenseStatus() == FusionLicenseManager.LicenseStatus.INSUFFICIENT_PERMISSIONS) {
                        return getInsufficientLicenseStorePermissionsResponse();
                    }
                    // Properties.toString gives "{a=1, b=2}". Removing the braces and turning ", "
                    // into "&" yields "&a=1&b=2", in hash order, which getExpiredResponse appends
                    // to the upload form's action.
                    String passParams = params.toString();
                    passParams = passParams.substring(1, passParams.length() - 1);
                    passParams = passParams.replaceAll(", ", "&");
                    passParams = "&" + passParams;
                    return getExpiredResponse(returnResponse, passParams);
                }
                return returnResponse;
            } else if (command.equals("factivate")) {
                // An explicit activationKey parameter takes precedence; otherwise the key the
                // license manager already holds is used.
                String activationKey = (String)params.get("activationKey");
                // The 307 status is set before the attempt, so both successful paths, to login or
                // to manual activation, redirect with it.
                returnResponse.status = "307 Temporary Redirect";
                try {
                    if (activationKey == null) {
                        activationKey = licMgr.getActivationKey();
                    }
                    // Success sends the browser to login, and unavailable automatic activation
                    // sends it to the manual page. Exceptions not caught here reach the outer
                    // handler and produce a 500 page.
                    licMgr.activateLicense(activationKey);
                    returnResponse.header.setProperty("Location", Layout.frHtml("login"));
                } catch (AutomaticActivationUnavailableException aauEx) {
                    //try manual activation: jump to activation page
                    FusionReactor.log("Automatic activation failed, using manual activation.");
                    returnResponse.header.setProperty("Location", Layout.frLink("manualActivation"));
                } catch (InvalidActivationKeyException laEx) {
                    //bad key
                    FusionReactorCoreFilter.log(laEx);
                    // An invalid key returns a page asking the user to recheck the copied string
                    // rather than redirecting.
                    return getBadActivationKeyResponse();
                } catch (LicenseActivationException laEx) {
                    //no more seats
                    FusionReactorCoreFilter.log(laEx);
                    // Running out of activations returns a page that shows the license serial
                    // number; building that page can itself throw LicenseException, which the
                    // outer handler turns into a 500.
                    return getNoSeatsLeftResponse();
                }
                returnResponse.data = new ByteArrayInputStream("Redirect".getBytes());
                return returnResponse;
            } else if (command.equals("manualActivation")) {
                // This branch does not return, so when unlicensed the gate below still replaces
                // the response with the expired page; when licensed the command is matched again
                // in the dispatch chain.
                commandUnit = new FActivateLicense();
                commandUnit.configure(FusionReactor.configuration, headers, params, user);
                commandUnit.doCommand(new Object[]{remoteAddress, returnResponse});
            }

            // Any non-exempt command stops here while unlicensed, before the login check, so an
            // unlicensed server shows the expired page even to users who are not logged in.
            if (!exempt && !licMgr.isLicensed()) { // stop here if unlicensed and the command is not exempt
                if (licMgr.getLicenseStatus() == FusionLicenseManager.LicenseStatus.INSUFFICIENT_PERMISSIONS) {
                    return getInsufficientLicenseStorePermissionsResponse();
                }

                return getExpiredResponse(returnResponse, "");
            }

            else if (command.equals("fhtml") && params.getProperty("mode") != null && params.getProperty("mode").equals("login")) {
                // we are displaying the login page
            } else {
                // do a temporary redirect so that nothing is cached
                returnResponse.status = "307 Temporary Redirect";

                // manual activation skips the login check
                if (!command.equals("manualActivation")) {
                    // An expired activation period forces the login page even for a valid cookie
                    // user. Only a fresh form login, handled earlier, reaches the about page.
                    boolean activationExpired = licMgr.getLicenseStatus().equals(FusionLicenseManager.LicenseStatus.ACTIVATION_PERIOD_EXIPRED);

                    // handle login
                    if (user == null || loginFailed || activationExpired) {

                        // Redirect priority is disabled account, then failed login, then no user,
                        // then expired activation. A throttled failure for "admin" yields
                        // mode=login&repeat=true&user=admin&delay=true.
                        String redir = null;

                        if (loginDisabled) {
                            redir = Layout
                                .frLink("fhtml", "?mode=login&repeat=true&disabled=" + params.getProperty("username"));
                        } else if (loginFailed) {
                            redir = Layout.frLink("fhtml", "?mode=login&repeat=true&user=" + params.getProperty("username"));
                            if (authenticationDelay) {
                                redir += "&delay=true";
                            }
                        } else if (user == null) {
                            redir = Layout.frHtml("login");
                        } else if (activationExpired) {
                            redir = Layout.frHtml("login");
                        }

                        // Uses the 307 status set above. The small "Redirect" body gives clients
                        // that display the response a non-empty page.
                        returnResponse.header.setProperty("Location", redir);

                        returnResponse.data = new ByteArrayInputStream("Redirect".getBytes());
                        return returnResponse;
                    }
                }
            }

            // dispatch the command

            if (command.equals("flogout")) {
                // Logout deletes the session cookie the same way a failed login does and sends the
                // browser to the login page.
                returnResponse.header
                    .setProperty("Set-Cookie", FusionReactor.getCookieName() + "=UNAUTH;Path=/;Max-Age=0");
                returnResponse.status = "307 Temporary Redirect";
                returnResponse.header.setProperty("Location", Layout.frHtml("login"));
                returnResponse.data = new ByteArrayInputStream("Redirect".getBytes());
                return returnResponse;
            } else if (command.equals("fstatus")) {
                commandUnit = new FStatus();
                commandUnit.configure(FusionReactor.configuration, headers, params, user);
                FusionRequest[] allRunningRequests;
                // The running requests are copied into an array while holding the map's lock, so
                // FStatus reads a fixed snapshot while other threads add or remove requests.
                synchronized (FusionReactor.requestMap) {
                    allRunningRequests = (FusionRequest[])FusionReactor.requestMap.values().toArray(new FusionRequest[0]);
                }
                commandUnit.doCommand(new Object[]{new MemoryProbe(), allRunningRequests});
            } else if (command.equals("fpluginstatus")) {
                commandUnit = new FPluginStatus();
                commandUnit.configure(FusionReactor.configuration, headers, params, user);
                commandUnit.doCommand(null);
            } else if (command.equals("fpluginsystemstatus")) {
                commandUnit = new FPluginSystemStatus();
                commandUnit.configure(FusionReactor.configuration, headers, params, user);
                commandUnit.doCommand(null);
            } else if (command.equals("pluginredir")) {
                commandUnit = new FPluginRedir();
                // The plugin redirect also receives the HTTP method and the uri with the command
                // prefix removed, so it can forward the remaining path.
                commandUnit.configure(FusionReactor.configuration, headers, params, user, method, shortenUri(uri));
                commandUnit.doCommand(null);
            } else if (command.equals("farchivestatus")) {
                // farchivestatus and ffacstatus share FArchiveStatus and differ only in the
                // constructor flag: false here, true for ffacstatus.
                commandUnit = new FArchiveStatus(false);
                commandUnit.configure(FusionReactor.configuration, headers, params, user);
                commandUnit.doCommand(new Object[]{returnResponse});
            } else if (command.equals("fajax")) {
                commandUnit = new FAjax();
                commandUnit.configure(FusionReactor.configuration, headers, params, user);
                commandUnit.doCommand(new Object[]{returnResponse});
            } else if (command.equals("ffacstatus")) {
                commandUnit = new FArchiveStatus(true);
                commandUnit.configure(FusionReactor.configuration, headers, params, user);
                commandUnit.doCommand(new Object[]{returnResponse});
            } else if (command.equals("frequestload")) {
                commandUnit = new FRequestLoad();
                commandUnit.configure(FusionReactor.configuration, headers, params, user);
                commandUnit.doCommand(null);
            } else if (command.equals("frequesttime")) {
                commandUnit = new FRequestTime();
                commandUnit.configure(FusionReactor.configuration, headers, params, user);
                commandUnit.doCommand(null);
            } else if (command.equals("fjdbcload")) {
                commandUnit = new FJDBCLoad();
                commandUnit.configure(FusionReactor.configuration, headers, params, user);
                commandUnit.doCommand(null);
            } else if (command.equals("fjdbctime")) {
                commandUnit = new FJDBCTime();
                commandUnit.configure(FusionReactor.configuration, headers, params, user);
                commandUnit.doCommand(null);
            } else if (command.equals("fmemory")) {
                commandUnit = new FMemory();
                commandUnit.configure(FusionReactor.configuration, headers, params, user);
                commandUnit.doCommand(null);
            } else if (command.equals("fmemorymxbeans")) {
                commandUnit = new FMemoryMXBeans();
                commandUnit.configure(FusionReactor.configuration, headers, params, user);
                commandUnit.doCommand(null);
            } else if (command.equals("fmemoryheapnonheap")) {
                commandUnit = new FMemoryHeapNonHeap();
                commandUnit.configure(FusionReactor.configuration, headers, params, user);
                commandUnit.doCommand(null);
            } else if (command.equals("fcpu")) {
                commandUnit = new FCpu();
                commandUnit.configure(FusionReactor.configuration, headers, params, user);
                commandUnit.doCommand(null);
            } else if (command.equals("fkill")) {
                commandUnit = new FKill();
                commandUnit.configure(FusionReactor.configuration, headers, params, user);
                // kill, cancel and trace receive the live request map itself rather than a
                // snapshot, unlike fstatus above.
                commandUnit.doCommand(new Object[]{FusionReactor.requestMap});
            } else if (command.equals("fcancel")) {
                commandUnit = new FCancel();
                commandUnit.configure(FusionReactor.configuration, headers, params, user);
                commandUnit.doCommand(new Object[]{FusionReactor.requestMap});
            } else if (command.equals("fhistory")) {
                // finishedRequests is shared with other threads, so hold its lock while the command runs
                synchronized (FusionReactor.finishedRequests) {
                    commandUnit = new FHistory();
                    commandUnit.configure(FusionReactor.configuration, headers, params, user);
                    commandUnit.doCommand(new Object[]{FusionReactor.finishedRequests});
                }
            } else if (command.equals("fshowthreads")) {
                commandUnit = new FShowThreads();
                commandUnit.configure(FusionReactor.configuration, headers, params, user);
                commandUnit.doCommand(new Object[]{});
            } else if (command.equals("ftrace")) {
                commandUnit = new FTrace();
                commandUnit.configure(FusionReactor.configuration, headers, params, user);
                commandUnit.doCommand(new Object[]{FusionReactor.requestMap});
            } else if (command.equals("fhtml")) {

                // FHtml is the only dispatched command built with the full uri, which it can use
                // to work out the page requested.
                commandUnit = new FHtml(uri);
                commandUnit.configure(FusionReactor.configuration, headers, params, user);
                commandUnit.doCommand(new Object[]{returnResponse});
            } else if (command.equals("fconfigure")) {
                commandUnit = new FConfigure();
                commandUnit.configure(FusionReactor.configuration, headers, params, user);
                // reissue the authentication cookie afterwards
                commandUnit.doCommand(new Object[]{});
                // The cookie is regenerated from the same user object after the command runs.
                // no-cache="set-cookie" keeps shared caches from storing it.
                returnResponse.addHeader("Cache-control", "no-cache=\"set-cookie\"");
                returnResponse.addHeader("Set-Cookie", FusionReactor.getCookieName() + "=" + UserManager
                    .generateAuthenticationCookie(user) + ";Path=/;HttpOnly");
            } else if (command.equals("fconfigurepassword")) {
                commandUnit = new FConfigurePassword();
                commandUnit.configure(FusionReactor.configuration, headers, params, user);
                // reissue the authentication cookie afterwards
                commandUnit.doCommand(new Object[]{});
                returnResponse.addHeader("Cache-control", "no-cache=\"set-cookie\"");
                returnResponse.addHeader("Set-Cookie", FusionReactor.getCookieName() + "=" + UserManager
                    .generateAuthenticationCookie(user) + ";Path=/;HttpOnly");
            } else if (command.equals("fmetrics")) {
                // The metrics page receives a freshly generated local metrics object, built with
                // generate(false), on every request.
                commandUnit = new FMetrics();
                commandUnit.configure(FusionReactor.configuration, headers, params, user);
                //collect reactor details
                commandUnit.doCommand(
                    new Object[]{LocalMetricsFactory.getInstance().generate(false)});
            } else if (command.equals("fcrashstats")) {
                commandUnit = new FCrashStats();
                commandUnit.configure(FusionReactor.configuration, headers, params, user);
                commandUnit.doCommand(new Object[]{});
            } else if (command.equals("fsoftkill")) {
                commandUnit = new FSoftKill();
                commandUnit.configure(FusionReactor.configuration, headers, params, user);
                commandUnit.doCommand(new Object[]{});
            } else if (command.equals("fdebug")) {
                commandUnit = new FDebug();
                commandUnit.configure(FusionReactor.configuration, headers, params, user);
                // fdebug writes its output directly to the client through the proxy; marking the
                // response served stops both the body setup below and the copy in j2eeEntry.
                commandUnit.doCommand(new Object[]{proxy.getOutputStream(), remoteAddress});
                returnResponse.served = true;

            } else if (command.equals("fenterprisecontent")) {
                commandUnit = new FEnterpriseContent();
                commandUnit.configure(FusionReactor.configuration, headers, params, user);
                commandUnit.doCommand(new Object[]{});
            } else if (command.equals("frequestdetail")) {
                commandUnit = new FRequestDetail();
                commandUnit.configure(FusionReactor.configuration, headers, params, user);
                commandUnit.doCommand(new Object[]{});
            } else if (command.equals("finstance")) {
                // FInstance receives the user twice, once in its constructor and again through
                // configure.
                commandUnit = new FInstance(user);
                commandUnit.configure(FusionReactor.configuration, headers, params, user);
                commandUnit.doCommand(new Object[]{});
            } else if (command.equals("fdebuginternal")) {
                commandUnit = new FDebugInternal();
                commandUnit.configure(FusionReactor.configuration, headers, params, user);
                commandUnit.doCommand(new Object[]{});
            } else if (command.equals("freset")) {
                commandUnit = new FReset();
                commandUnit.configure(FusionReactor.configuration, headers, params, user);
                commandUnit.doCommand(new Object[]{});
            } else if (command.equals("fsendmail")) {
                commandUnit = new FSendEmail();
                commandUnit.configure(FusionReactor.configuration, headers, params, user);
                commandUnit.doCommand(new Object[]{});
            } else if (command.equals("fsetdefaulthomepage")) {
                commandUnit = new FSetDefaultHomepage();
                commandUnit.configure(FusionReactor.configuration, headers, params, user);
                commandUnit.doCommand(new Object[]{});
            } else if (command.equals("fg")) {
                commandUnit = new FlexiGraphCommandDispatcher();
                commandUnit.configure(FusionReactor.configuration, headers, params, user);
                commandUnit.doCommand(new Object[]{});
            } else if (command.equals("fgc")) {
                commandUnit = new FGc();
                commandUnit.configure(FusionReactor.configuration, headers, params, user);
                commandUnit.doCommand(new Object[]{});
            } else if (command.equals("manualActivation")) {
                commandUnit = new FActivateLicense();
                commandUnit.configure(FusionReactor.configuration, headers, params, user);
                commandUnit.doCommand(new Object[]{remoteAddress, returnResponse});
            } else if (command.equals("fconfigureremotely")) {
                commandUnit = new FConfigureRemotely();
                commandUnit.configure(FusionReactor.configuration, headers, params, user);
                commandUnit.doCommand(new Object[]{remoteAddress, returnResponse});
            }

            //else command not found
            if (commandUnit != null) {
                // A command counts as having produced its own output when it wrote to the client
                // (served) or filled the Response (isSetUpAlready). Otherwise the MIME type, a 200
                // status and the body are set here.
                if (!returnResponse.served && !returnResponse.isSetUpAlready) {
                    if (commandUnit.getMimeType() != null) {
                        returnResponse.mimeType = commandUnit.getMimeType();
                    } else {
                        returnResponse.mimeType = "text/html;charset=UTF-8";
                    }
                    returnResponse.status = "200 OK";
                    // A command that placed its own stream on returnResponse keeps it; only
                    // otherwise is the returned page text encoded as UTF-8, matching the default
                    // charset above.
                    if (returnResponse.data == null) {
                        returnResponse.data = new ByteArrayInputStream(commandUnit.getReturnPage().getBytes("UTF-8"));
                    }
                    // Called only when this method assembled the response, not for commands that
                    // served or set up the response themselves.
                    commandUnit.signalResponseServed();
                }
                return returnResponse;
            } else {
                // Reached for any name matched by no branch, including an empty group 1 from a
                // path such as "/fr/123". The name is echoed in the message.
                returnResponse.status = "404 Not Found";
                returnResponse.mimeType = "text/html;charset=UTF-8";
                returnResponse.data = new ByteArrayInputStream(
                    ("404: FusionReactor command '" + command + "' not found.").getBytes());
                return returnResponse;
            }

        } catch (InsufficientPrivilegeException ipe) {
            // Privilege failures thrown while configuring or running a command become a 403 page
            // naming the current user and the resource.
            return generateIPEResponse(ipe, user);
        } catch (Exception e) {
            FusionReactorCoreFilter.log(e);
            return generateExceptionResponse(e);
        }
    }

    /**
     * Strips the configured j2ee path and everything up to the next '/' from the URI.
     *
     * @param uri Full URI
     * @return the important part of the URI.
     */
    private String shortenUri(String uri) {
        // With j2ee.path "/fr/" and uri "/fr/pluginredir/p/x", removing the path gives
        // "pluginredir/p/x", and cutting at the first "/" gives "/p/x". Without a following "/",
        // substring throws and the caller returns a 500.
        String remainder = uri.substring(FusionReactor.configuration.getStringValue("j2ee.path", "").length(), uri.length());
        remainder = remainder.substring(remainder.indexOf('/'), remainder.length());
        return remainder;
    }

    /**
     * Generate a nice response for an Insufficient Privilege exception.
     *
     * @param ipe         privilege error being processed
     * @param currentUser the user with the error
     * @return a response to the processed error
     */
    private Response generateIPEResponse(InsufficientPrivilegeException ipe, User currentUser) {
        // Initial capacity of 5000 characters, enough for the layout wrapper and the two message
        // lines without regrowth.
        StringBuffer sb = new StringBuffer(5 * 1000);

        PageLayoutEngine layout = new PageLayoutEngine();

        layout.setHeaderText("Access Error");

        sb.append(layout.startLayout());
        sb.append(
            "The current user (" + currentUser.getLogin() + ") does not have enough rights to access this page (" + ipe
                .getResourceName() + ").<br>");
        // The "log in" link points at flogout, so following it first deletes the current cookie
        // and then lands on the login page, letting the user switch accounts.
        sb.append("Please <a href='" + Layout.frLink("flogout") + "' target='_top'>log in</a> as an appropriate user (at least " + ipe
            .getResourceRole().getFriendlyName() + ").");
        sb.append(layout.endLayout());

        Response r = RestrictedNanoHTTPD.generateNewResponse();
        // 403 with the layout-wrapped HTML, so the error appears inside the normal UI frame.
        r.status = "403 Forbidden";
        r.mimeType = "text/html";
        r.data = new ByteArrayInputStream(sb.toString().getBytes());
        return r;
    }

    private Response generateExceptionResponse(Exception e) {
        // The text combines a fixed prefix, the exception message when there is one, and the full
        // stack trace.
        String text = "Internal exception (UniversalCommandProcessor)";

        if (e.getMessage() != null) {
            text += ": " + e.getMessage();
        }
        text += "\n" + getStackTrace(e);

        // An ArrayIndexOutOfBoundsException is not shown as a 500. The client is sent to login and
        // the cookie is overwritten with EXPIRED and an expiry in the past, which deletes it.
        if (e instanceof ArrayIndexOutOfBoundsException) {
            Response returnResponse = RestrictedNanoHTTPD.generateNewResponse();

            returnResponse.status = "301 Moved Permanently";
            String url = Layout.frHtml("login");

            returnResponse.addHeader("Location", url);
            returnResponse.mimeType = "text/html;charset=UTF-8";
            returnResponse.addHeader("Set-Cookie",
                FusionReactor.getCookieName() + "=EXPIRED" + ";Path=/;expires=Wednesday, 09-Nov-99 23:12:40 GMT");

            String tag = ("<meta http-equiv=\"refresh\" content=\"0;url=" + url + "\">");
            returnResponse.data = new ByteArrayInputStream(tag.getBytes());
            return returnResponse;
        }

        Response r = RestrictedNanoHTTPD.generateNewResponse();
        // Every other exception becomes a 500 plain-text page whose body includes the stack trace.
        r.status = "500 Internal Server Error";
        r.mimeType = "text/plain";
        r.data = new ByteArrayInputStream(text.getBytes());
        return r;
    }

    private Response getExpiredResponse(Response returnResponse, String params) {
        PageLayoutEngine layout = new PageLayoutEngine();
        // The form posts to fUploadLicense with licenseform=true, the flag j2eeEntry checks before
        // parsing a multipart body. Extra params carry the original redirect's parameters through
        // the upload.
        layout.setForm("file", Layout.frLink("fUploadLicense", "?licenseform=true" + params));
        layout.noFormValidation();
        layout.setMultipartFormData(true);

        String dumpString = layout.startLayout()
            + "<div align=\"center\" class='aboutText'><img src=\""
            + Layout.frServe(Layout.getLogoName())
            + "\" alt=\"FusionReactor\" title=\"FusionReactor\"><br>"
            + "<br>" + FusionReactor.editionTag() + "<br>"
            + "<!-- LICENSE_EXPIRED -->"
            + "<br>" + Layout.formBlockStart()
            + "<div align='center'>"
            + "<br>"
            + "<b>Your FusionReactor license has expired.</b><br><br>"
            + "You can unlock this version at any time by purchasing<br>"
            + "a license key and uploading it using the form below."
            + "<br>";

        // The closing script checks whether the page is shown inside a frame and, if so, moves the
        // top window to the login page, so the expired page is not nested in the UI frameset.
        dumpString += "<br>"
            + "<input type='file' name='license' maxlength='2048'><br>"
            + "<input type=\"submit\" value=\"Upload New License File\"><br><br>"

            + "</div>"
            + Layout.formBlockEnd()
            + "<div align=\"center\" class='aboutText'>"
            + "<br>"
            + "Version " + FusionReactor.getVersionString()
            + "<br>"
            + Layout.tradeMarkString
            + "<br>"
            + Layout.copyrightHtmlString
            + "<br>"
            + "<br><a href=\"http://www.product-site.example\" target=\"_blank\">"
            + "http://www.product-site.example"
            + "</a><br>"
            + "<div class='aboutLinkInfo'>(Link opens in new window)</div>"
            + "<br>"
            + "</div>"

            + "<script language='javascript'>"
            + "if(top.document!=document){top.document.location='" + Layout.frHtml("login") + "';}"
            + "</script>"

            + layout.endLayout();

        // The expired page is sent with status 404 even though it carries a full HTML page and
        // upload form.
        returnResponse.status = "404 Not Found";
        returnResponse.mimeType = "text/html;charset=UTF-8";
        returnResponse.data = new ByteArrayInputStream(dumpString.getBytes());
        return returnResponse;
    }

    private Response getInsufficientLicenseStorePermissionsResponse() {
        PageLayoutEngine layout = new PageLayoutEngine();
        layout.setHeaderText("License Error");

        String licStorePath = null;
        try {
            // If the license manager cannot report the store path, a fixed relative path is shown
            // instead, so the page still renders.
            licStorePath = FusionReactorLicenseManager.getInstance().getLicenseStorePath();
        } catch (LicenseException e) {
            licStorePath = "etc/conf/frlm.store";
        }

        // Help links come from HelpTool by key, so their targets and display text are resolved at
        // runtime rather than written into this page.
        String dumpString =
            layout.startLayout()
                + "<!-- LICENSE_EXPIRED -->"
                + "<p>There is a problem with the FusionReactor License Store on this computer "
                + "that prevents FusionReactor to work correctly.</p>"
                + "<p>Please ensure that all of the FusionReactor instances on this computer have read "
                + "and write access to the license store file:<br><br><tt>"
                + licStorePath
                + "</tt><br><br>Additional information can be found online in the following documents:</p>"

                + "<a target='_blank' href='" + HelpTool.getHelp().getURL("install.guide.home").toString() + "'>"
                + HelpTool.getHelp().getDisplayText("install.guide.home") + "</a><br/>"

                + "<a target='_blank' href='" + HelpTool.getHelp().getURL("install.lockeddown.home").toString() + "'>"
                + HelpTool.getHelp().getDisplayText("install.lockeddown.home") + "</a><br/>"

                + "<div class='aboutLinkInfo'>(Links open in new window)</div>"

                + "<br>"

                + layout.endLayout();

        Response returnResponse = RestrictedNanoHTTPD.generateNewResponse();
        returnResponse = RestrictedNanoHTTPD.generateNewResponse();
        returnResponse.status = "404 Not Found";
        returnResponse.mimeType = "text/html;charset=UTF-8";
        returnResponse.data = new ByteArrayInputStream(dumpString.getBytes());
        return returnResponse;
    }

    /**
     * Declares LicenseException because it reads the serial number from the license manager; in
     * the factivate branch that exception propagates to the outer handler.
     */
    private Response getNoSeatsLeftResponse() throws LicenseException {
        PageLayoutEngine layout = new PageLayoutEngine();
        layout.setHeaderText("Activation Error");

        FusionLicenseManager licMgr = FusionReactorLicenseManager.getInstance();
        // The serial number appears both in the message and in the subject of the support mail
        // link.
        String sn = licMgr.getLicenseProperties().getProperty("SerialNumber");

        String dumpString =
            layout.startLayout() + "<p>You have run out of activations for this license: " + sn + "</p>"
                + "<p>If you have uninstalled a previously activated version of "
                + "FusionReactor then please contact "
                + "<a href='mailto:support@product-site.example?subject=No%20more%20seats%20available: " + sn + "'>"
                + "support@product-site.example" + "</a> "
                + "in order to reset that activation.</p>"
                + "<p>Alternatively, please visit the <a href='http://www.product-site.example/fr/buy.cfm' target='_blank'>FusionReactor website</a> "
                + "to purchase further licenses.</p>"
                + layout.endLayout();

        Response returnResponse = RestrictedNanoHTTPD.generateNewResponse();
        returnResponse.status = "404 Not Found";
        returnResponse.mimeType = "text/html;charset=UTF-8";
        returnResponse.data = new ByteArrayInputStream(dumpString.getBytes());
        return returnResponse;
    }

    private Response getBackingStoreErrorResponse(Response returnResponse, Exception ex) {
        PageLayoutEngine layout = new PageLayoutEngine();
        layout.setHeaderText("Java System Preferences Backing Store Error");

        // Each "bootclasspath" in the message gets a line break before it, so long classpath text
        // in the error wraps on the page.
        String errMsg = ex.getMessage();
        errMsg = errMsg.replaceAll("bootclasspath", "<br>bootclasspath");

        String dumpString = layout.startLayout() + "<!-- LICENSE_EXPIRED -->"

            + "<p>There is a problem with the Java System Preferences Backing Store on this computer "
            + "that prevents FusionReactor to work correctly.</p>"

            + "<p>The error reported is:</p>"
            + "<code>" + errMsg + "</code>"

            + "<p>Please ensure that you have installed FusionReactor properly and the Java System "
            + "Preferences Backing Store is configured correctly. "
            + "Additional information can be found online in the following documents:</p>"

            + "<a href=\"http://www.product-site.example/support/kb/FRS-198.cfm\" "
            + "target=\"_blank\">FusionReactor license and activation issues</a><br>"
            + "<div class='aboutLinkInfo'>(Link opens in new window)</div>"

            + "<a href=\"http://www.product-site.example/fr/helpdocs/installation_guide.pdf\" "
            + "target=\"_blank\">FusionReactor Installation Guide</a><br>"
            + "<div class='aboutLinkInfo'>(Link opens in new window)</div>"

            + "<br>"

            + layout.endLayout();

        // The Response passed in is replaced by a fresh one, so nothing set on the caller's object
        // reaches the client.
        returnResponse = RestrictedNanoHTTPD.generateNewResponse();
        returnResponse.status = "404 Not Found";
        returnResponse.mimeType = "text/html;charset=UTF-8";
        returnResponse.data = new ByteArrayInputStream(dumpString.getBytes());
        return returnResponse;
    }

    private Response getBadActivationKeyResponse() {
        PageLayoutEngine layout = new PageLayoutEngine();
        layout.setHeaderText("Activation Error");

        String dumpString = layout.startLayout() + "<p>The activation key specified was not valid.</p>" + "<p>Please ensure that you copied the activation string "
            + "exactly and that FusionReactor was not restarted during the activation process. If this problem "
            + "persists then please contact <a href='mailto:support@product-site.example?subject=Bad%20activation%20key.'>"
            + "support@product-site.example" + "</a>." + "</p>" + layout.endLayout();

        // Like the other license error pages, this one returns status 404 with a layout-wrapped
        // HTML body.
        Response returnResponse = RestrictedNanoHTTPD.generateNewResponse();
        returnResponse.status = "404 Not Found";
        returnResponse.mimeType = "text/html;charset=UTF-8";
        returnResponse.data = new ByteArrayInputStream(dumpString.getBytes());

        return returnResponse;
    }

    /**
     * @param ex an exception to be converted into a trace
     * @return a trace converted into a string
     */
    private String getStackTrace(Exception ex) {
        // Prints the trace into an in-memory writer; closing the PrintWriter flushes it, so the
        // returned string holds the complete trace.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        pw.close();
        return sw.toString();
    }

    /**
     * Generate an authentication cookie.
     *
     * @param user user to generate cookie for
     * @return authentication cookie
     */
    public static String generateAuthenticationCookie(User user) {
        // The cookie value is an MD5 of the user's string form joined with FusionReactor.secret.
        // The same user and shared value always produce the same cookie, so it changes only when
        // either of them changes.
        return FusionReactor.md5(user + FusionReactor.secret);
    }

}
