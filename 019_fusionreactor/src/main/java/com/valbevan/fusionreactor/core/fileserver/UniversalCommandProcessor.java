/*
 * Routes requests for an admin web interface to command pages, converting a servlet request into a
 * shared Response and back. handleRequest copies servlet parameters and headers into Properties
 * and calls process, which hands off to processCommand. processCommand handles an optional login
 * and takes the command name from the URI path. It then applies license and login checks,
 * dispatches to a page object and fills in the Response. Each page object is used in the same
 * order: construct, init with the global settings, headers, parameters and login context, dispatch
 * with page-specific arguments, then read getOutput. Error and license screens come from private
 * helpers that each return a finished Response.
 */
package com.valbevan.fusionreactor.core.fileserver;

import com.valbevan.fusionreactor.core.FusionRequest;
import com.valbevan.fusionreactor.core.security.InsufficientPrivilegeException;
import com.valbevan.fusionreactor.core.security.SecurityContext;
import com.valbevan.fusionreactor.core.security.SessionCookie;
import com.valbevan.fusionreactor.core.status.ServerStatus;
import com.valbevan.fusionreactor.core.Configuration;
import com.valbevan.fusionreactor.flexigraph.FlexiGraphPage;
import com.valbevan.fusionreactor.html.HtmlPage;
import com.valbevan.fusionreactor.html.HtmlUtil;
import com.valbevan.fusionreactor.httpd.HttpServer;
import com.valbevan.fusionreactor.httpd.Response;
import com.valbevan.fusionreactor.dashboard.AdminPageDispatcher;
import com.valbevan.fusionreactor.instancemanager.enterprise.EnterpriseContentPage;
import com.valbevan.fusionreactor.instancemanager.InstanceManagerPage;
import com.valbevan.fusionreactor.instancemanager.ResetPage;
import com.valbevan.fusionreactor.instancemanager.InternalDebugPage;
import com.valbevan.fusionreactor.instancemanager.KillRequest;
import com.valbevan.fusionreactor.instancemanager.StackTraceCapture;
import com.valbevan.fusionreactor.instancemanager.SoftKillPage;
import com.valbevan.fusionreactor.instancemanager.StylesheetPage;
import com.valbevan.fusionreactor.instancemanager.RequestDetailPage;
import com.valbevan.fusionreactor.instancemanager.CrashStatsPage;
import com.valbevan.fusionreactor.instancemanager.MemoryPage;
import com.valbevan.fusionreactor.instancemanager.HistoryPage;
import com.valbevan.fusionreactor.instancemanager.JdbcTimePage;
import com.valbevan.fusionreactor.instancemanager.RequestTimePage;
import com.valbevan.fusionreactor.instancemanager.SendMailPage;
import com.valbevan.fusionreactor.instancemanager.RequestLoadPage;
import com.valbevan.fusionreactor.instancemanager.JdbcLoadPage;
import com.valbevan.fusionreactor.instancemanager.UploadLicensePage;
import com.valbevan.fusionreactor.instancemanager.StatusPage;
import com.valbevan.fusionreactor.instancemanager.AbstractPage;
import com.valbevan.fusionreactor.instancemanager.StorePassword;
import com.valbevan.fusionreactor.instancemanager.CancelRequest;
import com.valbevan.fusionreactor.instancemanager.MetricsPage;
import com.valbevan.fusionreactor.instancemanager.RedirectPage;
import com.valbevan.fusionreactor.instancemanager.ManualActivationPage;
import com.valbevan.fusionreactor.instancemanager.GarbageCollectPage;
import com.valbevan.fusionreactor.instancemanager.DebugPage;
import com.valbevan.fusionreactor.instancemanager.ResourceUrls;
import com.valbevan.fusionreactor.instancemanager.ThreadsPage;
import com.valbevan.fusionreactor.instancemanager.WriteConfiguration;
import com.valbevan.fusionreactor.instancemanager.SetDefaultHomePage;
import com.valbevan.fusionreactor.filter.FusionReactorFilter;
import com.valbevan.fusionreactor.licensing.AutomaticActivationUnavailableException;
import com.valbevan.fusionreactor.licensing.InvalidActivationKeyException;
import com.valbevan.fusionreactor.licensing.License;
import com.valbevan.fusionreactor.licensing.LicenseActivationException;
import com.valbevan.fusionreactor.licensing.LicenseException;
import com.valbevan.fusionreactor.licensing.LicenseManager;
import com.valbevan.fusionreactor.metrics.MetricsRegistry;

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
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The unchecked warnings come from the raw Vector and Iterator types and the casts on the servlet
 * parameter map. The shown methods keep per-request data in locals and in the returned Response,
 * and the static command list is their only shared state.
 */
@SuppressWarnings("unchecked")
public class UniversalCommandProcessor {

  private SecurityContext currentUser = null;

  /**
   * Adapts the servlet API to process and then copies the resulting Response back into the servlet
   * response. Only the first value of a repeated parameter is kept, so "?a=1&a=2" reaches the
   * commands as a=1.
   */
  public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {

    Properties params = new Properties();
    for (Iterator<String> iterator = request.getParameterMap().keySet().iterator(); iterator.hasNext();) {
      String key = (String) iterator.next();
      params.put(key, ((String[]) request.getParameterMap().get(key))[0]);
    }

    // The security manager later builds the login context from these headers, so every request
    // header is copied, not only the cookie.
    Properties headers = new HeaderProperties();
    for (Enumeration<String> headerNames = request.getHeaderNames(); headerNames.hasMoreElements();) {
      String headerName = headerNames.nextElement();
      headers.put(headerName, request.getHeader(headerName));
    }

    final String contentType = request.getContentType();
    // A multipart body is read only to extract an uploaded license file, stored under the
    // "license" key that the expired-license form posts. Any read or parse failure is swallowed,
    // so the request carries on without that parameter.
    if (null != contentType && contentType.startsWith("multipart/form-data")) {
      // very basic handling for license file upload
      try {
        params.put("license", HttpServer.readUploadedFile(new BufferedInputStream(request.getInputStream())));
      } catch (Exception ignored) {
      }
    }
    // The remote address is a literal IP string, and InetAddress.getByName only checks its format
    // in that case, with no name lookup.
    Response fusionResponse = process(request.getRequestURI(), request.getMethod(), headers, params, response.getOutputStream(),
        InetAddress.getByName(request.getRemoteAddr()));

    // keepAlive means the command has already written to the raw output stream it was given, so
    // nothing is copied here and no status or headers are set.
    if (!fusionResponse.keepAlive) {
      response.setContentType(fusionResponse.mimeType);
      // Response keeps status as text such as "307 Temporary Redirect", and the number before the
      // first space becomes the servlet status, 307 here.
      response.setStatus(Integer.parseInt(fusionResponse.status.split(" ")[0]));
      for (Iterator iterator = fusionResponse.headers.keySet().iterator(); iterator.hasNext();) {
        String key = (String) iterator.next();
        response.setHeader(key, fusionResponse.headers.getProperty(key));
      }
      try {
        OutputStream to = response.getOutputStream();
        int bytesRead = 0;
        byte[] buf = new byte[1024];
        // Copies the body in 1 KB chunks, flushing after each one. The loop ends when read returns
        // -1 at end of stream, and also on a zero-length read.
        while ((bytesRead = fusionResponse.body.read(buf)) > 0) {
          to.write(buf, 0, bytesRead);
          to.flush();
        }
        to.flush();
        response.getOutputStream().flush();
        response.getOutputStream().close();
      } catch (IOException e) {
        if (e instanceof SocketException) {
          // usually a broken pipe, safe to ignore
        } else {
          FusionReactorFilter.log(e);
        }
      }
    }
  }

  /**
   * Public entry point shared with other callers. It adds nothing and passes every argument
   * straight to processCommand.
   */
  public Response process(String uri, String method, Properties header, Properties parms, OutputStream out,
      InetAddress remoteAddress) {

    return processCommand(uri, method, header, parms, out, remoteAddress);
  }

  /**
   * Commands listed here skip only the license-validity check in processCommand.
   * "fenterprisecontent" and "fg" still go through the login redirect, while "fcss" and "fService"
   * return before either check.
   */
  private static Vector publicCommands = new Vector();

  static {
    publicCommands.add("fenterprisecontent");
    publicCommands.add("fService");
    publicCommands.add("fg");
    publicCommands.add("fcss");
  }

  /**
   * Matching is exact and case-sensitive through Vector.contains. A null name returns false.
   */
  public boolean isPublicCommand(String request) {
    if (request != null && publicCommands.contains(request)) {
      return true;
    }
    return false;
  }

  /**
   * Turns one request into a Response in four stages: optional login, command extraction from the
   * path, license and login gating, and dispatch to a page. Checked privilege failures become a
   * 403 page, and any other exception is logged and becomes an internal error response.
   */
  private Response processCommand(String uri, String method, Properties header,
                                  Properties incomingParameters, OutputStream out, InetAddress remoteAddress) {
    // Until configuration has loaded, every command, public ones included, gets the internal error
    // response.
    if (!Configuration.ready) {
      Exception e = new Exception("FusionReactor is not ready.");
      return internalErrorResponse(e);
    }

    SecurityContext loginContext = null;
    try {
      License eval = LicenseManager.getLicense();
      Response response = com.valbevan.fusionreactor.httpd.RequestHandler.emptyResponse();
      boolean failedLoginAttempt = false;
      boolean suspendedLoginAttempt = false;
      boolean legacyTempRedirect = false;
      // These cache headers go on every response built from this object, so browsers revalidate
      // admin pages and do not serve them stale.
      response.addHeader("Cache-Control", "must-revalidate");
      response.addHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");

      loginContext = Configuration.securityManager.contextFromHeaders(header);
      // A login form post is recognized by the "loginpagepassword" parameter. It replaces any
      // context taken from the cookie for the rest of this request.
      if (incomingParameters.containsKey("loginpagepassword")) {
        String username = incomingParameters.getProperty("username");
        String password = incomingParameters.getProperty("loginpagepassword");
        SecurityContext candidate = Configuration.securityManager.login(username, password);

        // we need to check if the user name is not disabled -> if it is changed login page accordingly
        suspendedLoginAttempt = Configuration.securityManager.getUser(username).isDisabled();

        // On success the session cookie is reissued from the new context, and the
        // no-cache="set-cookie" header keeps caches from storing that cookie.
        if (candidate != null && !candidate.isDisabled()) {
          loginContext = candidate;
          response.addHeader("Cache-Control", "no-cache=\"set-cookie\"");
          response.addHeader("Set-Cookie",
              (Configuration.cookieName() + "=" + SessionCookie.encode(loginContext) + ";Path=/"));

          // Under a BASIC license a successful login goes straight to the admin dispatcher in
          // "about" mode and returns. It skips path parsing and every later check.
          if(eval.getType().equals(License.Type.BASIC)) {
            final AdminPageDispatcher handler = new AdminPageDispatcher();
            final Properties properties = new Properties();
            properties.setProperty("mode", "about");

            handler.init(Configuration.settings, header, properties, loginContext);
            handler.dispatch(new Object[] { response });

            response.body = new ByteArrayInputStream(handler.getOutput().getBytes());

            return response;
          }

        } else {
          // invalidate user and ensure logins are failing.
          // Suspended or bad password is equivalent for login purposes
          // so this needs to take precedence
          if(candidate != null && candidate.isDisabled()) {
            suspendedLoginAttempt = true;
          }
          failedLoginAttempt = true;

          // Max-Age=0 makes the browser drop the session cookie. failedLoginAttempt later forces a
          // redirect back to the login page.
          response.headers.setProperty("Set-Cookie",
              (Configuration.cookieName() + "=UNAUTH;Path=/;Max-Age=0"));
        }
      }

      int commandIndex = 0;
      // A leading slash makes the first element empty, so "/fr/fstatus" splits into "", "fr",
      // "fstatus".
      String[] parts = uri.split("/");

      response.mimeType = "text/html";
      // Only paths with at least two segments carry a command. "/fr/fstatus" gives three parts and
      // is parsed, while "/" or "/fstatus" falls to the redirect to the main page.
      if (parts.length > 2) {

        // The configured j2ee.path is put into the pattern as regex text, not quoted. Group 1
        // takes only letters and dots right after it. With path "/fr/" and URI "/fr/fstatus.cfm",
        // group 1 is "fstatus.cfm". With "/fr/f-x", group 1 is just "f" and the rest lands in the
        // unused group 2.
        Matcher m = Pattern.compile("^" + Configuration.settings.getValue("j2ee.path", "/") + "([A-Za-z.]*)(.*)").matcher(uri);
        // find fails when the URI does not start with the configured path, giving a 404 that names
        // no command.
        if (!m.find()) {
          response.status = "404 Not Found";
          response.mimeType = "text/html";
          response.body = new ByteArrayInputStream("404: No FusionReactor command was specified.".getBytes());
          return response;
        }

        String page = m.group(1);
        String suffix = Configuration.settings.getValue("j2ee.command_suffix", "");
        AbstractPage dispatchTarget = null;

        // With suffix ".cfm", "fstatus.cfm" has its last ".cfm" at index 7, so page becomes
        // "fstatus". The test is > 0, so a page made only of the suffix, index 0, is not stripped.
        if(!suffix.equals("")) {
          if(page.lastIndexOf(suffix) > 0) {
            page = page.substring(0, page.lastIndexOf(suffix));
          } else {
            // A command without the suffix gets a meta-refresh body pointing at the main page.
            // Processing does not return here, so later branches can still replace status and
            // body.
            response.status = "200 OK";
            response.mimeType = "text/html";

            String redirectLoc = HtmlUtil.pageUrl("main");
            String redirect = "<meta http-equiv=\"refresh\" content=\"0;url=" + redirectLoc + "\">";
            response.body = new ByteArrayInputStream(redirect.getBytes());
          }
        }

        // Computed before the special cases so it reflects the suffix-stripped name.
        final boolean isPublicCommand = isPublicCommand(page);

        // special cases, handled before the license and login checks
        if (page.equals("fUploadLicense")) {

          // The commands from here to "manualActivation" are handled before the license-validity
          // check and the login redirect. They therefore work with an invalid license or without a
          // session.
          dispatchTarget = new UploadLicensePage();
          dispatchTarget.init(Configuration.settings, header, incomingParameters, loginContext);
          dispatchTarget.dispatch(new Object[] { incomingParameters, response });

          return response;
        } else if (page.equals("fcss")) {
          dispatchTarget = new StylesheetPage();
          dispatchTarget.init(Configuration.settings, header, incomingParameters, loginContext);
          dispatchTarget.dispatch(new Object[] { remoteAddress, response });

          // The stylesheet is served as text/css with 200, without the shared dispatch tail
          // further down.
          response.body = new ByteArrayInputStream(dispatchTarget.getOutput().getBytes());
          response.status = "200 OK";
          response.mimeType = "text/css";
          return response;
        } else if (page.equals("fService")) {
          // The service command gets the raw output stream and builds its own Response, so nothing
          // set on the local response, such as the cache headers or a login cookie, is used.
          return new ServiceCommand(header, incomingParameters, out).handle();
        } else if (page.equals("fredirect")) {

          dispatchTarget = new RedirectPage();
          dispatchTarget.init(Configuration.settings, header, incomingParameters, loginContext);
          dispatchTarget.dispatch(new Object[] { remoteAddress, response });
          return response;
        } else if (page.equals("factivate")) {

          // An explicit "activationKey" parameter is used as given. Without one, the license
          // fetches a key itself before activating.
          String key = (String) incomingParameters.get("activationKey");

          // The status is set before trying activation, so both redirect outcomes below share it.
          // The error outcomes return freshly built pages instead.
          response.status = "307 Temporary Redirect";

          try {
            if (key == null) {
              key = eval.fetchActivationKey();
            }

            eval.activate(key);
            response.headers.setProperty("Location", HtmlUtil.pageUrl("login"));
          } catch (AutomaticActivationUnavailableException aaue) {
            // When automatic activation is unavailable, the user is sent to the manual activation
            // page instead of being shown an error.
            Configuration.info("Automatic activation failed, using manual activation.");
            // if automatic activation fails send them to the manual activation page
            response.headers.setProperty("Location", HtmlUtil.commandUrl("manualActivation"));
          } catch (InvalidActivationKeyException e) {
            FusionReactorFilter.log(e);

            return invalidActivationKeyResponse();
          } catch (LicenseActivationException e) {
            FusionReactorFilter.log(e);

            return outOfActivationsResponse();
          }

          response.body = new ByteArrayInputStream("Redirect".getBytes());
          return response;
        } else if (page.equals("manualActivation")) {

          // Manual activation is dispatched here but does not return. It falls through, and the
          // login-redirect block below skips this page.
          dispatchTarget = new ManualActivationPage();
          dispatchTarget.init(Configuration.settings, header, incomingParameters, loginContext);
          dispatchTarget.dispatch(new Object[] { remoteAddress, response });
        }

        // Non-public commands need a valid license. Otherwise the expired-license page is returned
        // on top of the response built so far, which keeps any login cookie already added.
        if (!isPublicCommand && !eval.isValid()) {
          return licenseExpiredResponse(response);
        } else if (page.equals("fhtml") && incomingParameters.getProperty("mode") != null
            && incomingParameters.getProperty("mode").equals("login")) {
        } else {
          // 307 is set up front for the login redirect. It is replaced by 200 in the dispatch tail
          // when a page renders normally.
          response.status = "307 Temporary Redirect";

          if(!page.equals("manualActivation")) {
            boolean basicLicense = eval.getType().equals(License.Type.BASIC);
            // Redirects to login when there is no session, the login post just failed, or the
            // license is BASIC. With a BASIC license, pages other than the login form are never
            // reached past this point.
            if (loginContext == null || failedLoginAttempt || basicLicense) {

              String redirect = null;
              // The checks run in priority order. A suspended account wins over a bad password, so
              // "/fhtml?mode=login&repeat=true&disabled=bob" is chosen even though
              // failedLoginAttempt is also true.
              if(suspendedLoginAttempt) {
                redirect = HtmlUtil.commandUrlWithQuery("fhtml",
                    "?mode=login" +
                        "&repeat=true" +
                        "&disabled=" + incomingParameters.getProperty("username"));

              } else if (failedLoginAttempt) {

                redirect = HtmlUtil.commandUrlWithQuery("fhtml",
                    "?mode=login" +
                        (failedLoginAttempt ? "&repeat=true" : "") +
                        "&user=" + incomingParameters.getProperty("username"));
              } else if (loginContext == null) {
                redirect = HtmlUtil.pageUrl("login");
              } else if (basicLicense) {
                redirect = HtmlUtil.pageUrl("login");
              }

              response.headers.setProperty("Location", redirect);
              response.body = new ByteArrayInputStream("Redirect".getBytes());
              return response;
            }
          }
        }
        // Logout clears the cookie with Max-Age=0 and redirects to the login page. It needs a
        // session, since it sits after the login gate.
        if (page.equals("flogout")) {
          response.headers.setProperty("Set-Cookie",
              (Configuration.cookieName() + "=UNAUTH;Path=/;Max-Age=0"));
          response.status = "307 Temporary Redirect";
          response.headers.setProperty("Location", HtmlUtil.pageUrl("login"));
          response.body = new ByteArrayInputStream("Redirect".getBytes());
          return response;

        } else if (page.equals("fstatus")) {
          dispatchTarget = new StatusPage();
          dispatchTarget.init(Configuration.settings, header, incomingParameters, loginContext);
          FusionRequest[] requestArray;
          // The running requests are copied into an array while holding the map's lock. The status
          // page then iterates the snapshot without blocking request tracking.
          synchronized(Configuration.runningRequests) {
            requestArray = (FusionRequest[])Configuration.runningRequests.values().toArray(new FusionRequest[0]);
          }
          dispatchTarget.dispatch(new Object[] { new ServerStatus(), requestArray });
        } else if (page.equals("frequestload")) {
          dispatchTarget = new RequestLoadPage();
          dispatchTarget.init(Configuration.settings, header, incomingParameters, loginContext);
          dispatchTarget.dispatch(null);
        } else if (page.equals("frequesttime")) {
          dispatchTarget = new RequestTimePage();
          dispatchTarget.init(Configuration.settings, header, incomingParameters, loginContext);
          dispatchTarget.dispatch(null);
        } else if (page.equals("fjdbcload")) {
          dispatchTarget = new JdbcLoadPage();
          dispatchTarget.init(Configuration.settings, header, incomingParameters, loginContext);
          dispatchTarget.dispatch(null);
        } else if (page.equals("fjdbctime")) {
          dispatchTarget = new JdbcTimePage();
          dispatchTarget.init(Configuration.settings, header, incomingParameters, loginContext);
          dispatchTarget.dispatch(null);
        } else if (page.equals("fmemory")) {
          dispatchTarget = new MemoryPage();
          dispatchTarget.init(Configuration.settings, header, incomingParameters, loginContext);
          dispatchTarget.dispatch(null);
        } else if (page.equals("fcpu")) {
          dispatchTarget = new ResourceUrls();
          dispatchTarget.init(Configuration.settings, header, incomingParameters, loginContext);
          dispatchTarget.dispatch(null);
        } else if (page.equals("fkill")) {
          dispatchTarget = new KillRequest();
          dispatchTarget.init(Configuration.settings, header, incomingParameters, loginContext);
          dispatchTarget.dispatch(new Object[] { Configuration.runningRequests });
        } else if (page.equals("fcancel")) {
          dispatchTarget = new CancelRequest();
          dispatchTarget.init(Configuration.settings, header, incomingParameters, loginContext);
          dispatchTarget.dispatch(new Object[] { Configuration.runningRequests });
        } else if (page.equals("fhistory")) {
          // Unlike the status page, the history page renders while holding the history lock, so
          // new history entries wait until dispatch finishes.
          synchronized(Configuration.requestHistory) {
            dispatchTarget = new HistoryPage();
            dispatchTarget.init(Configuration.settings, header, incomingParameters, loginContext);
            dispatchTarget.dispatch(new Object[] { Configuration.requestHistory });
          }
        } else if (page.equals("fshowthreads")) {
          dispatchTarget = new ThreadsPage();
          dispatchTarget.init(Configuration.settings, header, incomingParameters, loginContext);
          dispatchTarget.dispatch(new Object[] {});
        } else if (page.equals("ftrace")) {
          // The stack-trace page also renders while holding the running-requests lock, so the
          // requests it inspects cannot be added or removed during the capture.
          synchronized(Configuration.runningRequests) {
            dispatchTarget = new StackTraceCapture();
            dispatchTarget.init(Configuration.settings, header, incomingParameters, loginContext);
            dispatchTarget.dispatch(new Object[] { Configuration.runningRequests });
          }
        } else if (page.equals("fhtml")) {
          dispatchTarget = new AdminPageDispatcher();
          dispatchTarget.init(Configuration.settings, header, incomingParameters, loginContext);
          dispatchTarget.dispatch(new Object[] { response });
        } else if (page.equals("fconfigure")) {
          dispatchTarget = new WriteConfiguration();
          dispatchTarget.init(Configuration.settings, header, incomingParameters, loginContext);
          dispatchTarget.dispatch(new Object[] {});
          // The session cookie is re-encoded from the current login context after the
          // configuration write, as it is after a password change below.
          response.addHeader("Cache-control", "no-cache=\"set-cookie\"");
          response.addHeader("Set-Cookie",
              (Configuration.cookieName() + "=" + SessionCookie.encode(loginContext) + ";Path=/"));
        } else if (page.equals("fconfigurepassword")) {
          dispatchTarget = new StorePassword();
          dispatchTarget.init(Configuration.settings, header, incomingParameters, loginContext);
          dispatchTarget.dispatch(new Object[] {});
          response.addHeader("Cache-control", "no-cache=\"set-cookie\"");
          response.addHeader("Set-Cookie",
              (Configuration.cookieName() + "=" + SessionCookie.encode(loginContext) + ";Path=/"));
        } else if (page.equals("fmetrics")) {
          dispatchTarget = new MetricsPage();
          dispatchTarget.init(Configuration.settings, header, incomingParameters, loginContext);
          dispatchTarget.dispatch(new Object[] { MetricsRegistry.getInstance().getMetrics(false) });
        } else if (page.equals("fcrashstats")) {
          dispatchTarget = new CrashStatsPage();
          dispatchTarget.init(Configuration.settings, header, incomingParameters, loginContext);
          dispatchTarget.dispatch(new Object[] {});
        } else if (page.equals("fsoftkill")) {
          dispatchTarget = new SoftKillPage();
          dispatchTarget.init(Configuration.settings, header, incomingParameters, loginContext);
          dispatchTarget.dispatch(new Object[] {});
        } else if (page.equals("fdebug")) {
          dispatchTarget = new DebugPage();
          dispatchTarget.init(Configuration.settings, header, incomingParameters, loginContext);
          // The debug page writes straight to the raw output stream. keepAlive then stops both the
          // dispatch tail and handleRequest from writing anything more.
          dispatchTarget.dispatch(new Object[] { out, remoteAddress });
          response.keepAlive = true;
        } else if (page.equals("fenterprisecontent")) {
          dispatchTarget = new EnterpriseContentPage();
          dispatchTarget.init(Configuration.settings, header, incomingParameters, loginContext);
          dispatchTarget.dispatch(new Object[] {});
        } else if (page.equals("frequestdetail")) {
          dispatchTarget = new RequestDetailPage();
          dispatchTarget.init(Configuration.settings, header, incomingParameters, loginContext);
          dispatchTarget.dispatch(new Object[] {});
        } else if (page.equals("finstance")) {
          dispatchTarget = new InstanceManagerPage(loginContext);
          dispatchTarget.init(Configuration.settings, header, incomingParameters, loginContext);
          dispatchTarget.dispatch(new Object[] {});
        } else if (page.equals("fdebuginternal")) {
          dispatchTarget = new InternalDebugPage();
          dispatchTarget.init(Configuration.settings, header, incomingParameters, loginContext);
          dispatchTarget.dispatch(new Object[] {});
        } else if (page.equals("freset")) {
          dispatchTarget = new ResetPage();
          dispatchTarget.init(Configuration.settings, header, incomingParameters, loginContext);
          dispatchTarget.dispatch(new Object[] {});
        } else if (page.equals("fsendmail")) {
          dispatchTarget = new SendMailPage();
          dispatchTarget.init(Configuration.settings, header, incomingParameters, loginContext);
          dispatchTarget.dispatch(new Object[] {});
        } else if (page.equals("fsetdefaulthomepage")) {
          dispatchTarget = new SetDefaultHomePage();
          dispatchTarget.init(Configuration.settings, header, incomingParameters, loginContext);
          dispatchTarget.dispatch(new Object[] {});
        } else if (page.equals("fg")) {
          dispatchTarget = new FlexiGraphPage();
          dispatchTarget.init(Configuration.settings, header, incomingParameters, loginContext);
          dispatchTarget.dispatch(new Object[] {});
        } else if (page.equals("fgc")) {
          dispatchTarget = new GarbageCollectPage();
          dispatchTarget.init(Configuration.settings, header, incomingParameters, loginContext);
          dispatchTarget.dispatch(new Object[] {});
        } else if (page.equals("manualActivation")) {

          dispatchTarget = new ManualActivationPage();
          dispatchTarget.init(Configuration.settings, header, incomingParameters, loginContext);
          dispatchTarget.dispatch(new Object[] { remoteAddress, response });
        }
        // For every dispatched page, the page's own content type is used, falling back to
        // text/html, and the status becomes 200. When keepAlive or gzipped is set, status, type
        // and body are left as they are and release is not called here.
        if (null != dispatchTarget) {
          if (!response.keepAlive && !response.gzipped) {
            if (null != dispatchTarget.getContentType()) {
              response.mimeType = dispatchTarget.getContentType();
            } else {
              response.mimeType = "text/html";
            }
            response.status = "200 OK";
            response.body = new ByteArrayInputStream(dispatchTarget.getOutput().getBytes());
            dispatchTarget.release();
          }
        } else {
          // Any name not matched above, for example "/fr/fnothing", gives a 404 naming the
          // command.
          response.status = "404 Not Found";
          response.mimeType = "text/html";
          response.body = new ByteArrayInputStream(("404: FusionReactor command '" + page + "' not found.").getBytes());
          return response;
        }

      } else {
        // no command in the path
        Configuration.debug("[UCP] No FR command specified; request abandoned.");
        // A path with no command segment is sent to the main page with both a Location header and
        // a meta-refresh body.
        response.status = "301 Moved Permanently";
        String redirectLoc = HtmlUtil.pageUrl("main");
        response.addHeader("Location", redirectLoc);
        response.mimeType = "text/html";
        String redirect = "<meta http-equiv=\"refresh\" content=\"0;url=" + redirectLoc + "\">";
        response.body = new ByteArrayInputStream(redirect.getBytes());
      }
      return response;
    } catch (InsufficientPrivilegeException ipe) {
      // A privilege failure from any page init or dispatch becomes a 403 page. It uses the login
      // context, which may have been replaced by a successful login earlier in this request.
      return accessDeniedResponse(ipe, loginContext);
    } catch (Exception e) {
      FusionReactorFilter.log(e);

      return internalErrorResponse(e);
    }
  }

  private Response accessDeniedResponse(InsufficientPrivilegeException ipe, SecurityContext scontext) {
    // Renders an access-denied page naming the user, the requested resource and the lowest role
    // that may see it. It expects a non-null context, since it reads the username directly.
    StringBuffer htmlBody = new StringBuffer(5000);
    HtmlPage page = new HtmlPage();
    page.setHeader("Access Error");
    htmlBody.append(page.render());
    htmlBody.append("The current user (" + scontext.getUsername() + ") does not have enough rights to access this page (" + ipe.getResourceName()
        + ").<br>");
    // The link goes through the logout command, so the current cookie is cleared before the login
    // page appears.
    htmlBody.append("Please <a href='" + HtmlUtil.commandUrl("flogout") + "' target='_top'>log in</a> as an appropriate user "
        + "(at least " + ipe.getResourceRole().getName() + ").");
    htmlBody.append(page.renderFooter());
    Response response = com.valbevan.fusionreactor.httpd.RequestHandler.emptyResponse();
    response.status = "403 Forbidden";
    response.mimeType = "text/html";
    response.body = new ByteArrayInputStream(htmlBody.toString().getBytes());
    return response;
  }

  /**
   * Returns the exception message and full stack trace as a plain-text 500 body. When the
   * exception has no message, only the fixed prefix and the trace are shown.
   */
  private Response internalErrorResponse(Exception e) {
    String errMsg = "Internal exception (UniversalCommandProcessor)";
    if (e.getMessage() != null) {
      errMsg += ": " + e.getMessage();
    }
    errMsg += "\n" + stackTraceOf(e);

    // An ArrayIndexOutOfBoundsException is handled differently from other errors. The cookie is
    // overwritten with EXPIRED and an expiry in the past, and the user is redirected to the login
    // page instead of seeing the error text.
    if (e instanceof java.lang.ArrayIndexOutOfBoundsException) {
      Response response = com.valbevan.fusionreactor.httpd.RequestHandler.emptyResponse();
      response.status = "301 Moved Permanently";
      String redirectLoc = HtmlUtil.pageUrl("login");
      response.addHeader("Location", redirectLoc);
      response.mimeType = "text/html";
      response.addHeader("Set-Cookie",
          (Configuration.cookieName() + "=EXPIRED" + ";Path=/;" + "expires=Wednesday, 09-Nov-99 23:12:40 GMT"));
      String redirect = "<meta http-equiv=\"refresh\" content=\"0;url=" + redirectLoc + "\">";
      response.body = new ByteArrayInputStream(redirect.getBytes());
      return response;
    }
    Response response = com.valbevan.fusionreactor.httpd.RequestHandler.emptyResponse();
    response.status = "500 Internal Server Error";
    response.mimeType = "text/plain";
    response.body = new ByteArrayInputStream(errMsg.getBytes());
    return response;
  }

  /**
   * Fills in the passed response instead of a new one, so headers already added, such as the cache
   * headers or a login cookie, are kept.
   */
  private Response licenseExpiredResponse(Response previous) {
    HtmlPage page = new HtmlPage();
    // The upload form posts multipart data to "fUploadLicense" with a file field named "license".
    // handleRequest stores that file under the same key, and the upload command runs before the
    // license check.
    page.setForm("file", HtmlUtil.commandUrl("fUploadLicense"));
    page.disableFormInit();
    page.setMultipart(true);

    String homePage = page.render() +

        "<div align=\"center\" class='aboutText'>" +

        "<img src=\"" + HtmlUtil.imageUrl("logo400.gif") + "\" alt=\"FusionReactor\" title=\"FusionReactor\"><br>" +
        "<br>" +
        Configuration.productName() +
        "<br>" +
        "<!-- LICENSE_EXPIRED -->" +
        "<br>" +

        HtmlUtil.sectionStart() +

        "<div align='center'>" +

        "<br>" +
        "<b>Your FusionReactor license has expired.</b><br><br>" +
        "You can unlock this version at any time by purchasing<br>" +
        "a license key and uploading it using the form below." +

        "<br>" +
        "<br><input type='file' name='license' maxlength='2048' "+
        "accept='application/octet-stream'>" +
        "<br><input type=\"submit\" value=\"Upload New Licence File\">" +

        "<br><br></div>" +

        HtmlUtil.sectionEnd() +

        "<div align=\"center\" class='aboutText'>" +

        "<br>" +
        "Version " + Configuration.version() +
        "<br>" +
        HtmlUtil.trademarkText +
        "<br>" +
        HtmlUtil.copyrightHtml +
        "<br>" +
        "<br>" +
        "<a href=\"http://www.vendor.example\" target=\"_blank\">http://www.vendor.example</a><br>" +
        "<div class='aboutLinkInfo'>(Link opens in new window)</div>" +
        "<br>" +
        "</div>" +

        "<script language='javascript'>" +
        "if(top.document!=document){" +
        "top.document.location='" + HtmlUtil.pageUrl("login") + "';" +
        "}" +
        "</script>" +
        page.renderFooter();

    // The expired-license page is sent with status 404, not 200.
    previous.status = "404 Not Found";
    previous.mimeType = "text/html";
    previous.body = new ByteArrayInputStream(homePage.getBytes());

    return previous;
  }

  /**
   * Called inside processCommand's try block, so a LicenseException from reading the license
   * becomes the internal error response there.
   */
  private Response outOfActivationsResponse() throws LicenseException {
    HtmlPage page = new HtmlPage();
    page.setHeader("Activation Error");

    // A missing "SerialNumber" property is concatenated as the text "null" in both the page and
    // the mail subject.
    String serialNumber = LicenseManager.getLicense().getProperties().getProperty("SerialNumber");
    String body = page.render() +

        "<p>You have run out of activations for this license: " + serialNumber + "</p>" +

        "<p>If you have uninstalled a previously activated version of " +
        "FusionReactor then please contact " +
        "<a href='mailto:support@vendor.example?subject=No%20more%20seats%20available: " + serialNumber + "'>support@vendor.example</a> " +
        "in order to reset that activation.</p>" +

        "<p>Alternatively, please visit the <a href='http://www.vendor.example/buy.cfm' target='_blank'>FusionReactor website</a> " +
        "to purchase further licenses.</p>" +

        page.renderFooter();

    Response response = com.valbevan.fusionreactor.httpd.RequestHandler.emptyResponse();
    response.status = "404 Not Found";
    response.mimeType = "text/html";
    response.body = new ByteArrayInputStream(body.getBytes());

    return response;
  }

  /**
   * Builds a static page shown after a rejected activation key. Like the other license error
   * pages, it is sent with status 404.
   */
  private Response invalidActivationKeyResponse() {
    HtmlPage page = new HtmlPage();
    page.setHeader("Activation Error");

    String body = page.render() +

        "<p>The activation key specified was not valid.</p>" +

        "<p>Please ensure that you copied the activation string " +
        "exactly and that FusionReactor was not restarted during the activation process. If this problem " +
        "persists then please contact " +
        "<a href='mailto:support@vendor.example?subject=Bad%20activation%20key.'>support@vendor.example</a>.</p>" +

        page.renderFooter();

    Response response = com.valbevan.fusionreactor.httpd.RequestHandler.emptyResponse();
    response.status = "404 Not Found";
    response.mimeType = "text/html";
    response.body = new ByteArrayInputStream(body.getBytes());

    return response;
  }

  private String stackTraceOf(Exception e) {
    // Prints the trace into an in-memory writer. Closing the PrintWriter flushes it, so the
    // returned string holds the whole trace.
    StringWriter s = new StringWriter();
    PrintWriter traceWriter = new PrintWriter(s);
    e.printStackTrace(traceWriter);
    traceWriter.close();
    return s.toString();
  }

}
