package com.valbevan.fusionreactor.crashprotection;

import com.valbevan.fusionreactor.commands.FTrace;
import com.valbevan.fusionreactor.commands.JvmNativeState;
import com.valbevan.fusionreactor.commands.ec.Server;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.FusionRequest;
import com.valbevan.fusionreactor.core.PageMetrics;
import com.valbevan.fusionreactor.core.probe.MemoryProbe;
import com.valbevan.fusionreactor.fac.processor.framd.FRAMDescriptor;
import com.valbevan.fusionreactor.fac.processor.framd.IFRAMDescriptor;
import com.valbevan.fusionreactor.filter.FusionReactorCoreFilter;
import com.valbevan.fusionreactor.filter.FusionReactorResponseWrapper;
import com.valbevan.fusionreactor.logging.LogHandler;
import com.valbevan.fusionreactor.ui.Layout;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class provides facilities for issuing alerts and taking action (Crash Protection) on requests, with respect to memory shortage,
 * too many running requests, and requests running too long.
 */
public abstract class CrashProtection {
  /** Holds the time, after which CrashProtection is permitted to notify again */
  public static long inhibitedUntil = 0;

  /** Holds the time, after which CrashProtection is permitted to log again */
  public static long logInhibitedUntil = 0;

  /** CP rejected request, bounced. */
  public static final int CP_REJECTED_BOUNCED = 0;
  /** CP rejected request, queued. */
  public static final int CP_REJECTED_QUEUED = 1;
  /** CP accepted notify . */
  public static final int CP_ACCEPTED_NOTIFY = 2;
  /** CP enqueued. */
  public static final int CP_ENQUEUED = 3;
  /** CP rejected request, aborted. */
  public static final int CP_REJECTED_TIMEOUT = 4;
  /** CP memory shortage. */
  public static final int CP_SHORTAGE = 5;
  /** CP request killed by a FRAPI call. */
  public static final int CP_FRAPIKILL = 6;
  /** CP manually killed. */
  public static final int CP_MANUAL_KILL = 7;
  /** CP manual kill attempted. */
  public static final int CP_MANUAL_KILL_ATTEMPTED = 8;

  public static final int CP_CANCELLED = 9;

  /** Lower bound value for action range. */
  private static final int CP_LOW_BOUND = CP_REJECTED_BOUNCED;

  /** Upper bound value for action range. */
  private static final int CP_UPPER_BOUND = CP_CANCELLED;

  /**
   * The shared CrashProtectionMetric instance.
   *
   */
  private static CrashProtectionMetric cpMetric = new CrashProtectionMetric();

  /**
   * Variable used to cache the hostname so we don't call InetAddress.getLocalHost().getCanonicalHostName() multiple times.
   */
  public static String cnh = null;

  /**
   * String variable containing the following native text: "Note that if the request is currently waiting within a native system call
   * (such as file access or socket activity) then it will not be possible to kill it."
   */
  private static final String NATIVE_WARNING = "Note that if the request is currently waiting within a native system call (such as file access or socket activity) then it will not be possible to kill it.";

  /**
   * Alerts and takes action as required, following Crash Protection memory shortage rule(s).
   *
   * <p>An email alert is sent if enabled; unless limited to notification, the triggering request is aborted.</p>
   *
   * @param request              the servlet request
   * @param response             the servlet response
   * @param mp                   a memory probe
   * @param cpFreeMemory         the cpFreeMemory value
   * @param emailOnly            a flag that limits the action to notification
   * @param actionType           an internal system flag
   * @param triggeringRequest    the triggering FusionRequest instance
   */
  public static void doMemoryShortage( HttpServletRequest request, HttpServletResponse response, MemoryProbe mp, long cpFreeMemory,
      boolean emailOnly, int actionType, FusionRequest triggeringRequest )
  {
    // The snapshot is taken once up front so the email, the log entry and the request listing all
    // describe the same set of requests.
    FusionRequest[] runningRequests = getRunningRequestArray();
    String emailTitle = CrashProtectionEmailUtility.getEmailTitle( 1 );

    if( emailOnly == false )
    {
      try
      {
        // The abort counter is incremented only when the request is actually aborted, never for
        // notification-only events.
        PageMetrics.incrMemoryAbort();
        if( FusionReactor.cpEmailActive )
        {
          String emailString = generateMemoryAlertLogstring( request, triggeringRequest, mp, cpFreeMemory, actionType, true );

          CrashProtection.email( emailTitle, emailString + "\n\n" + decodeActionLong( actionType, triggeringRequest )
              + listRunningRequests( runningRequests ), listRunningRequestsLong( runningRequests ) );
        }
      } catch( Exception e )
      {
        FusionReactor.log( "CrashProtection Request Limit Email Notification error: " + e.toString() + ": "
            + FusionReactor.getStackTrace( e ) );
      }

      // Take action
      CrashProtection.abort( response, "freemem", cpFreeMemory + "", cpFreeMemory + "", triggeringRequest );
    } else
    {
      try
      {
        if( FusionReactor.cpEmailActive )
        {
          String emailString = generateMemoryAlertLogstring( request, triggeringRequest, mp, cpFreeMemory, actionType, true );

          CrashProtection.email( emailTitle, emailString + "\n\n" + decodeActionLong( actionType, triggeringRequest )
              + listRunningRequests( runningRequests ), listRunningRequestsLong( runningRequests ) );
        }
      } catch( Exception e )
      {
        FusionReactor.log( "CrashProtection Request Limit Email Notification error: " + e.toString() + ": "
            + FusionReactor.getStackTrace( e ) );
      }
    }

    try
    {
      // If the configured threshold cannot be read, the event is still logged, with -1 standing
      // for the threshold.
      logMemoryProtection( actionType, triggeringRequest, mp.getTotalFreeMemoryPercentage(), FusionReactor.configuration
          .getIntValue( "crashprotection.freemem" ) );
    } catch( Exception e )
    {
      logMemoryProtection( actionType, triggeringRequest, mp.getTotalFreeMemoryPercentage(), -1 );
      FusionReactor.log( "statusMonitor Exception: " + e.getMessage() + " " + FusionReactor.getStackTrace( e ) );
    }

    logRunningRequests( runningRequests, false );
  }

  /**
   * Gets an array of running FusionRequest instances.
   *
   * @return  an array of running FusionRequest instances
   */
  public static FusionRequest[] getRunningRequestArray()
  {
    FusionRequest[] runningRequests;
    // The request map is copied while holding its lock, so the caller gets a snapshot that can be
    // iterated and reported without further locking, even while requests start and finish.
    synchronized( FusionReactor.requestMap )
    {
      runningRequests = (FusionRequest[]) FusionReactor.requestMap.values().toArray( new FusionRequest[0] );
    }
    return runningRequests;
  }

  /**
   * Generates a String containing detail and metrics of a Crash Protection memory shortage event.
   *
   * @param request           the servlet request
   * @param triggeringRequest the triggering FusionRequest instance
   * @param mp                a memory probe
   * @param cpFreeMemory      the Crash Protection freeMmory threshold (in MB), specifying an "in-credit" memory cushion; this value is
   *                          reported in FusionReactor under the combined memory status
   * @param actionType        an internal system flag
   * @param newlines          flag indicating if new line characters should be added between log strings
   *
   * @return                  the message String for Crash Protection memory shortage log entry.
   */
  public static String generateMemoryAlertLogstring( HttpServletRequest request, FusionRequest triggeringRequest, MemoryProbe mp,
      long cpFreeMemory, int actionType, boolean newlines )
  {
    String logString;
    if( newlines )
    {
      logString =
          new StringBuffer( decodeActionShort( actionType ) + " " ).append( "Crash Protection - Memory Shortage Alert: " )
              .append( getCPActualAndThresholdString( mp, cpFreeMemory ) )
              .append( "\n\nCurrent (Triggering) Request:\n\n" ).append( triggeringRequest.toStringBlock() ).toString();
    } else
    {
      logString =
          new StringBuffer( decodeActionShort( actionType ) + " " ).append( "Crash Protection - Memory Shortage Alert: " )
              .append( getCPActualAndThresholdString( mp, cpFreeMemory ) )
              .append( "; Current (Triggering) Request: " ).append( triggeringRequest.toStringBlock() ).toString();
    }

    return logString;
  }

  /**
   * Retrieves the Actual and Threshold freeMemory values in the context of a Crash Protection memory shortage.
   *
   * @param mp                         a memory probe
   * @param cpFreeMemoryThreshold      the Crash Protection freeMmory threshold (in MB), specifying an "in-credit" memory cushion; this
   *                                   value is reported in FusionReactor under the combined memory status
   *
   * @return                           a String containing the Actual and Threshold metrics
   */
  private static String getCPActualAndThresholdString( MemoryProbe mp, long cpFreeMemoryThreshold )
  {
    long absoluteMaxMB = Runtime.getRuntime().maxMemory() / ( 1024 * 1024 );
    short cpFreeMemoryThreasholdPc = 0;
    try
    {
      cpFreeMemoryThreasholdPc = (short) FusionReactor.configuration.getIntValue( "crashprotection.freemem" );
    } catch( Exception e )
    {
      // A negative percentage is the marker that the threshold could not be read; the message
      // below prints a notice instead of a value when it is negative.
      cpFreeMemoryThreasholdPc = -1;
    }

    long actualMemoryMB = mp.getTotalFree() / ( 1024 * 1024 );
    // Percentage of the maximum heap that is free, truncated to whole percent: 300 MB free of a
    // 1024 MB maximum gives 29%. Both sides are floored to whole megabytes before dividing.
    short actualMemoryPc = (short) ( (float) actualMemoryMB / (float) absoluteMaxMB * 100 );

    NumberFormat nf = NumberFormat.getInstance();

    return "Actual value: " + actualMemoryPc + "% (" + nf.format( actualMemoryMB ) + "MB" + ")" + ", Threshold value: "
        + ( cpFreeMemoryThreasholdPc < 0 ? "Was reset during the CP generation" : ( cpFreeMemoryThreasholdPc + "%" ) ) + " ("
        + nf.format( cpFreeMemoryThreshold ) + "MB)";
  }

  /**
   * Alerts and takes action as required, following the Crash Protection running request quantity rule(s).
   *
   * <p>An email alert is sent if enabled; unless limited to notification, the triggering request is aborted.</p>
   *
   * @param request               the servlet request
   * @param response              the servlet response
   * @param cpRequestLimit        the cpRequestLimit value for the Crash Protection running request quantity
   * @param emailOnly             a flag that limits the action to notification
   * @param actionType            an internal system flag
   * @param triggeringRequest     the triggering FusionRequest instance
   */
  public static void doRequestLimit( HttpServletRequest request, HttpServletResponse response, int cpRequestLimit, boolean emailOnly,
      int actionType, FusionRequest triggeringRequest )
  {
    FusionRequest[] runningRequests = getRunningRequestArray();
    String emailTitle = CrashProtectionEmailUtility.getEmailTitle( 2 );

    if( emailOnly == false )
    {
      try
      {
        // As with memory, the quantity abort counter is incremented only on the aborting path.
        PageMetrics.incrQuantityAbort();
        if( FusionReactor.cpEmailActive )
        {
          String emailString = generateRequestLimitLogstring( request, triggeringRequest, cpRequestLimit, runningRequests, actionType,
              true );

          CrashProtection.email( emailTitle, emailString + "\n\n" + decodeActionLong( actionType, triggeringRequest )
              + listRunningRequests( runningRequests, new Integer( cpRequestLimit ) ), listRunningRequestsLong( runningRequests ) );
        }
      } catch( Exception e )
      {
        FusionReactor.log( "CrashProtection Request Limit Email Notification error: " + e.toString() + ": "
            + FusionReactor.getStackTrace( e ) );
      }

      // Take action
      CrashProtection.abort( response, "requests", cpRequestLimit + "", runningRequests.length + "", triggeringRequest );
    } else
    {
      try
      {
        if( FusionReactor.cpEmailActive )
        {
          String emailString = generateRequestLimitLogstring( request, triggeringRequest, cpRequestLimit, runningRequests, actionType,
              true );

          CrashProtection.email( emailTitle, emailString + "\n\n" + decodeActionLong( actionType, triggeringRequest )
              + listRunningRequests( runningRequests, new Integer( cpRequestLimit ) ), listRunningRequestsLong( runningRequests ) );
        }
      } catch( Exception e )
      {
        FusionReactor.log( "CrashProtection Request Limit Email Notification error: " + e.toString() + ": "
            + FusionReactor.getStackTrace( e ) );
      }
    }

    logRequestProtection( actionType, triggeringRequest, runningRequests.length, cpRequestLimit );
    logRunningRequests( runningRequests, false );
  }

  /**
   * Generates a String containing detail and metrics of a Crash Protection request limit event.
   *
   * @param request           the servlet request
   * @param triggeringRequest the triggering FusionRequest instance
   * @param cpRequestLimit        the Crash Protection running request quantity threshold
   * @param requests              the array of FusionRequests
   * @param actionType            an internal system flag
   * @param newlines              flag indicating if new line characters should be added between log strings
   *
   * @return                      a message String for Crash Protection request limit log entry.
   */
  public static String generateRequestLimitLogstring( HttpServletRequest request, FusionRequest triggeringRequest, int cpRequestLimit,
      FusionRequest[] requests, int actionType, boolean newlines )
  {
    String logString;
    if( newlines )
    {
      logString = new StringBuffer( decodeActionShort( actionType ) + " " )
          .append( "Crash Protection - Running Request Quantity Alert: " )
          .append( "Actual value: " ).append( requests.length ).append( " requests" ).append( ", " ).append( "threshold value: " ).append( cpRequestLimit ).append( " requests" )
          .append( "\n\nCurrent (Triggering) Request:\n\n" ).append( triggeringRequest.toStringBlock() ).toString();
    } else
    {
      // This branch builds the same string as the newline branch, so the newlines flag has no
      // effect here.
      logString = new StringBuffer( decodeActionShort( actionType ) + " " )
          .append( "Crash Protection - Running Request Quantity Alert: " )
          .append( "Actual value: " ).append( requests.length ).append( " requests" ).append( ", " ).append( "threshold value: " ).append( cpRequestLimit ).append( " requests" )
          .append( "\n\nCurrent (Triggering) Request:\n\n" ).append( triggeringRequest.toStringBlock() ).toString();
    }

    return logString;
  }

  /**
   * Reinitializes thresholds on Crash Protection.
   *
   */
  public static void reinitThresholds()
  {
    cpMetric.initializeResettables();
  }

  /**
   * Getter method for retrieving the CrashProtectionMetric instance.
   *
   * @return the CrashProtectionMetric instance
   */
  public static CrashProtectionMetric getCrashProtectionMetric()
  {
    return cpMetric;
  }

  /**
   * Resets signals fired and signals constrained
   *
   */
  public static void zeroCrashProtectionMetric()
  {
    cpMetric.zero();
  }

  /**
   * Alerts and marks a request as aborted, as required, following Crash Protection request run time rule(s).
   *
   * @param request           the servlet request
   * @param response          the servlet response
   * @param fusionRequest     the triggering FusionRequest instance
   * @param emailOnly         a flag that limits the action to notification
   * @param actionType        an internal system flag
   */
  public static void doTimeoutAbort( HttpServletRequest request, HttpServletResponse response, FusionRequest fusionRequest,
      boolean emailOnly, int actionType )
  {
    FusionRequest[] runningRequests = getRunningRequestArray();

    long delta = System.currentTimeMillis() - fusionRequest.getStartedMillis();
    // The configured timeout is in seconds; for example 60 becomes 60000 ms here, and that value
    // is logged as the threshold when no FRAPI reset applies.
    int threshold = FusionReactor.cpRequestTimeout * 1000;

    String emailTitle = CrashProtectionEmailUtility.getEmailTitle( 3 );

    String emailString;
    if( fusionRequest.getNewTimeoutSeconds() > -1 )
    {

      // A FRAPI reset replaces the threshold with a value in seconds, while the default path
      // already holds milliseconds; the email multiplies this one by 1000, but
      // logTimeoutProtection receives it unscaled. Elapsed time is also measured from the reset
      // time rather than the request start.
      threshold = fusionRequest.getNewTimeoutSeconds();
      delta = System.currentTimeMillis() - fusionRequest.getFRAPITimeoutResetTime();

      emailString = decodeActionShort( actionType ) + " Crash Protection - Request Run Time Alert: "
          + "Actual value at detection: " + delta + "ms, " + "threshold value (reset by FRAPI call): " + threshold * 1000
          + "ms" + "\n\n" + "\nCurrent (Triggering) Request:\n\n" + fusionRequest.toStringBlock();

    } else
    {
      emailString = decodeActionShort( actionType ) + " Crash Protection - Request Run Time Alert: "
          + "Actual value at detection: " + delta + "ms, " + "threshold value: " + FusionReactor.cpRequestTimeout * 1000
          + "ms" + "\n\n" + "\nCurrent (Triggering) Request:\n\n" + fusionRequest.toStringBlock();
    }

    // Only requests flagged for runtime tracking count towards the fired-signal metric, and they
    // count whether or not the request is aborted.
    if( fusionRequest.getCrashProtectionTrackingFlags().cpTrackRuntime )
    {
      cpMetric.signalFired();
    }

    if( !emailOnly )
    {
      try
      {
        if( FusionReactor.cpEmailActive )
        {
          CrashProtection.email( emailTitle, emailString + "\n\n" + decodeActionLong( actionType, fusionRequest )
              + listRunningRequests( runningRequests ), listRunningRequestsLong( runningRequests ) );
        }

        // set request status entry and set aborted, ready to stop
        fusionRequest.setAborted( true );
        fusionRequest.lcSetStatus( actionType );
      } catch( Exception e )
      {
        FusionReactor.log( "CrashProtection Request Limit Email Notification error: " + e.toString() + ": "
            + FusionReactor.getStackTrace( e ) );
      }
    } else
    {
      try
      {
        if( FusionReactor.cpEmailActive )
        {
          CrashProtection.email( emailTitle, emailString + "\n\n" + decodeActionLong( actionType, fusionRequest )
              + listRunningRequests( runningRequests ), listRunningRequestsLong( runningRequests ) );
        }
      } catch( Exception e )
      {
        FusionReactor.log( "CrashProtection Request Limit Email Notification error: " + e.toString() + ": "
            + FusionReactor.getStackTrace( e ) );
      }
    }

    logTimeoutProtection( actionType, fusionRequest, delta, threshold );
    logRunningRequests( runningRequests, false );
  }

  private static String listRunningRequests( FusionRequest[] requests )
  {
    return listRunningRequests( requests, null );
  }

  public static String listRunningRequests( FusionRequest[] requests, Integer requiredLength )
  {
    String mailString = "\n\nRunning Requests:\n\n";

    if( requests.length == 0 )
    {
      mailString += " None\n";
    }

    for( int i = 0; i < requests.length; i++ )
    {
      mailString += " " + requests[i].toStringLine() + "\n";
    }

    // When fewer requests are running than the threshold, the shortfall is reported as already
    // completed; for example a limit of 20 with 17 running adds "3 requests already completed."
    if( requiredLength != null && requests.length < requiredLength.intValue() )
    {
      mailString += requiredLength.intValue() - requests.length + " requests already completed.";
    }

    mailString += "\n" + "**Complete details for all running requests appear after the stack trace below.**";

    return mailString;
  }

  public static final String listRunningRequestsLong( FusionRequest[] requests )
  {
    String mailString = "\n\nRunning Requests (Full Details)\n-------------------------------\n\n";

    if( requests.length == 0 )
    {
      mailString += " None";
    } else
    {
      for( int i = 0; i < requests.length; i++ )
      {
        mailString += requests[i].toStringBlock() + "\n\n";
      }
    }

    return mailString;
  }

  /**
   * Formats a servlet request as a single line: thread, remote address, method, URL and parameters.
   *
   */
  private static String prettyPrintRequest( HttpServletRequest request )
  {
    boolean fullUrl = FusionReactor.configuration.getBooleanValue( "request.show_full_url", true );

    // The query string is rebuilt from the parameter map below, so only the path or URL is taken
    // from the request here.
    StringBuffer url = new StringBuffer( fullUrl ? request.getRequestURL().toString() : request.getRequestURI() );
    Map.Entry element = null;
    String key = null;
    url.append( " - " );
    for( Iterator i = request.getParameterMap().entrySet().iterator(); i.hasNext(); )
    {
      element = (Map.Entry) i.next();
      key = (String) element.getKey();
      url.append( key + "=" + request.getParameter( key ) + "&" );
    }
    // This drops the trailing "&", or, when there are no parameters, the space at the end of the "
    // - " separator.
    url.deleteCharAt( url.length() - 1 );

    return Thread.currentThread().getName() + " - " + request.getRemoteAddr() + " - " + request.getMethod() + " - "
        + url;
  }

  /**
   * Truncate Crash Protection logfile following user action (for example, in the FusionReactor web interface).
   *
   */
  public static void truncateLogfile()
  {
    LogHandler.truncateLogfile( "crashprotection.logfile" );
  }

  /**
   * Redirects or terminates (aborts or destroys) the currently executing request.
   *
   * @param response             the servlet response
   * @param method               a String containing the abort method
   * @param threshold            a String containing the threshold value
   * @param actual               a String containing the actual value
   * @param fr                   the triggering FusionRequest instance
   *
   */
  public static void abort( HttpServletResponse response, String method, String threshold, String actual, FusionRequest fr )
  {
    CrashProtection.abort( response, method, threshold, actual, false, fr );
  }

  /**
   * Redirects or terminates the currently executing request; a manual queue removal always gets the error response.
   *
   * @param response             the servlet response
   * @param method               a String containing the abort method
   * @param threshold            a String containing the threshold value
   * @param actual               a String containing the actual value
   * @param manualQueueRemove    a flag indicating that a queue-kill was selected manualy from the Admin page
   * @param fr                   the FusionRequest instance
   */
  public static void abort( HttpServletResponse response, String method, String threshold, String actual, boolean manualQueueRemove,
      FusionRequest fr )
  {

    try
    {
      // Failures while setting headers are swallowed, because the response may already be
      // committed or closed.
      response.setContentType( "text/html" );
    } catch( Exception e )
    {
    }

    // Abort strategy 1 writes an error page, 0 redirects to the abort URL
    if( FusionReactor.cpAbortStrategy == 1 || manualQueueRemove )
    {
      try
      {
        // The reset discards any buffered output and headers so that only the status and the abort
        // page are sent.
        response.reset();
        response.setStatus( 503 );
      } catch( Exception e )
      {
      }
      ;

      try
      {
        // Once a response has been committed, nothing further can be written to it, so only the
        // aborting state is recorded below.
        if( !response.isCommitted() )
        {
          String abortData = FusionReactor.cpAbortData + "\n\n";
          response.setContentType( "text/html;charset=UTF-8" );
          response.getWriter().write( abortData );
          // The wrapper holds its own buffer, which has to be pushed through before the writer is
          // closed, or the abort page would not reach the client.
          if( response instanceof FusionReactorResponseWrapper )
          {
            ( (FusionReactorResponseWrapper) response ).cpFlushBuffer();
            response.getWriter().close();
          } else
          {
            response.getWriter().close();
          }
        }
      } catch( IOException ioe )
      {
        FusionReactorCoreFilter.log( ioe );
      }
    } else if( FusionReactor.cpAbortStrategy == 0 )
    {
      try
      {
        if( !response.isCommitted() )
        {
          // Only the body buffer is cleared, so headers that are already set are kept and the
          // redirect headers are added next.
          response.resetBuffer();
          if( FusionReactor.cpRedirectWithParameters )
          {
            response.setStatus( HttpServletResponse.SC_FOUND );
            response.setHeader( "Location", response.encodeRedirectURL( FusionReactor.cpAbortData + "?"
                + generateRedirectParams( fr, method, threshold, actual ) ) );
            if( response instanceof FusionReactorResponseWrapper )
            {
              ( (FusionReactorResponseWrapper) response ).cpFlushBuffer();
            }
            response.getOutputStream().close();

          } else
          {
            response.setStatus( HttpServletResponse.SC_FOUND );
            response.setHeader( "Location", response.encodeRedirectURL( FusionReactor.cpAbortData ) );
            if( response instanceof FusionReactorResponseWrapper )
            {
              ( (FusionReactorResponseWrapper) response ).cpFlushBuffer();
            }
            response.getOutputStream().close();
          }
        }
      } catch( IOException ioe )
      {
        FusionReactorCoreFilter.log( ioe );
      }
    }
    // The request is marked as aborting on every path, including when the response was already
    // committed or the strategy matched neither branch.
    fr.setAborting();

  }

  private static String generateRedirectParams( FusionRequest fr, String method, String threshold, String value )
  {
    StringBuffer sb = new StringBuffer();
    if( method != null )
    {
      // The method, threshold and actual values are appended as they are, without URL encoding;
      // only the source URL and its parameters are encoded.
      sb.append( "detection_method=" ).append( method ).append( "&" );
    }
    if( threshold != null )
    {
      sb.append( "threshold_value=" ).append( threshold ).append( "&" );
    }
    if( value != null )
    {
      sb.append( "actual_value=" ).append( value ).append( "&" );
    }
    try
    {
      if( fr.getUrl() != null )
      {
        sb.append( "source_url=" ).append( URLEncoder.encode( fr.getUrl().toString(), "UTF-8" ) ).append( "&" );
      }

      StringBuffer params = new StringBuffer();
      Map m = fr.getServletRequest().getParameterMap();
      Iterator i = m.keySet().iterator();
      String key;
      String[] values;
      int j;
      boolean found = false;
      while( i.hasNext() )
      {
        found = true;
        key = (String) i.next();
        values = (String[]) m.get( key );
        for( j = 0; j < values.length; j++ )
        {
          params.append( key ).append( "=" ).append( values[j] ).append( "&" );
        }
      }
      // The trailing "&" is dropped only if at least one key was seen. A key whose value array is
      // empty still sets found, and then the character removed is the last "&" of an earlier key.
      if( found )
      {
        params.deleteCharAt( params.length() - 1 );
      }

      // The whole parameter string is encoded as one value, so that its "&" and "=" do not break
      // up the redirect query.
      sb.append( "source_url_params=" ).append( URLEncoder.encode( params.toString(), "UTF-8" ) ).append( "&" );
      sb.append( "source_method=" ).append( fr.getMethod() ).append( "&" );
      sb.append( "start_time=" ).append( fr.getStartedMillis() );
    } catch( UnsupportedEncodingException e )
    {
      LogHandler.log( "reactor", Level.WARNING, "While encoding a redirection parameter: " + e );
    }

    return sb.toString();
  }

  /**
   * <p>Prevents Crash Protection from flooding the log file: once logging is allowed, further logging is inhibited for the
   * configured email inhibit delay.</p>
   *
   * @return  the inhibited status as a boolean value
   */
  public static boolean isInhibited()
  {
    long now = System.currentTimeMillis();
    FusionReactor.debug( "CrashProt/LRR Enter" );
    // A zero deadline means no inhibition is in force. The check and the update below are not
    // synchronized, so concurrent callers may both pass within the same window.
    if( logInhibitedUntil != 0 && now <= logInhibitedUntil )
    {
      // inhibited
      return true;
    }
    FusionReactor.debug( "CrashProt/LRR valid to log." );
    // May log now; set inhibition time for subsequent calls if a delay is configured.
    if( FusionReactor.cpEmailInhibitDelayMinutes > 0 )
    {
      // Minutes to milliseconds: a delay of 5 gives 300000 ms.
      long delayMs = FusionReactor.cpEmailInhibitDelayMinutes * 60 * 1000;
      logInhibitedUntil = System.currentTimeMillis() + delayMs;
    } else
    {
      logInhibitedUntil = 0;
    }
    return false;
  }

  /**
   * Logs all running requests, with associated data, followed by the thread stack traces.
   *
   * @param runningRequests       an array containing all running FusionRequest object instances
   * @param ignoreInhibit         a flag that ignores inhibited logging instructions
   */
  public static void logRunningRequests( FusionRequest[] runningRequests, boolean ignoreInhibit )
  {
    FusionReactor.debug( "CrashProt/LRR Enter" );
    // Calling isInhibited has a side effect: whenever it returns false it starts a new inhibition
    // window, so it is evaluated only when ignoreInhibit is false.
    if( ignoreInhibit || !isInhibited() )
    {
      // May write to log.
      for( int i = 0; i < runningRequests.length; i++ )
      {
        logRunningRequest( runningRequests[i] );
      }
      // Then stack trace itself.
      LogHandler.log( "stacktrace",
          System.currentTimeMillis() + " Crash Protection Triggered Thread Stack Trace follows:\n" + getTextStacks( false ) );

      if( logInhibitedUntil > 0 )
      {
      }
    }
  }

  private static void logRunningRequest( FusionRequest request )
  {
    CrashProtection.log( "RunningRequestsStatus", "NONE", null, null, null, null, null, null, null, null, request );
  }

  private static void logTimeoutProtection( int actionType, FusionRequest request, long actual, int threshold )
  {
    CrashProtection.log( "TimeoutProtection", decodeActionLog( actionType ), null, null, null, null, new Long( actual ),
        new Integer( threshold ), null, null, request );
  }

  public static void logRequestProtection( int actionType, FusionRequest request, int actual, int threshold )
  {
    CrashProtection.log( "RequestProtection", decodeActionLog( actionType ), null, null, new Integer( actual ), new Integer(
        threshold ), null, null, null, null, request );
  }

  public static void logMemoryProtection( int actionType, FusionRequest request, int actual, int threshold )
  {
    CrashProtection.log( "MemoryProtection", decodeActionLog( actionType ), new Integer( actual ),
        new Integer( threshold ), null, null, null, null, null, null, request );
  }

  public static void logCrashDetector()
  {
    CrashProtection.log( "CrashDetector", "CrashDetector", null, null, null, null, null, null, null, null, null );
  }

  public static void logServerProtection( Server server, String upDownString, String action, String scriptFile )
  {
    CrashProtection.log( upDownString, action, null, null, null, null, null, null, server.getName(), scriptFile, null );
  }

  /**
   * Sends an email asynchronously, unless email sending is currently inhibited.
   *
   * @param subject               the email subject
   * @param logString             a String containing a summary of the triggered event
   * @param trailer               a String containing a request list
   */
  public static final void email( String subject, String logString, String trailer )
  {
    // While sending is inhibited, the message is dropped rather than queued.
    if( AsynchronousEmailSender.isInhibited() )
    {
      return;
    }

    // The host name is looked up once and cached; a failed lookup is cached as "unknown" and not
    // retried. The check outside the lock lets two callers resolve it at once, which only repeats
    // the lookup.
    if( cnh == null )
    {
      synchronized( CrashProtection.class )
      {
        try
        {
          cnh = InetAddress.getLocalHost().getCanonicalHostName();
        } catch( UnknownHostException uhe )
        {
          cnh = "unknown";
        }
      }
    }
    AsynchronousEmailSender aes = new AsynchronousEmailSender( subject, logString, cnh, trailer );
    aes.launch();
  }

  /**
   * Retrieves stacks from running threads.
   *
   * @param headers  The rendering mode. If {@code true}, each stack is preceded by thread details, otherwise only by the
   * thread name.
   */
  public static String getTextStacks( boolean headers )
  {
    StringBuffer sb = new StringBuffer();

    ThreadGroup rootThreadGroup = FusionReactor.findRootThreadGroup();
    Thread[] allActiveThreads = new Thread[rootThreadGroup.activeCount() * 2];
    int active = rootThreadGroup.enumerate( allActiveThreads, true );
    if( JvmNativeState.nativeState == JvmNativeState.JAVA5_TRACING )
    {
      Thread thread;
      StackTraceElement[] frames;
      int ln;
      for( int i = 0; i < active; i++ )
      {
        thread = allActiveThreads[i];
        if( headers )
        {
          sb.append( "JVM ID:       " + thread.getId() + "\n" );
          sb.append( "Thread ID:    " + thread.getName() + "\n" );
          sb.append( "Priority:     " + thread.getPriority() + "\n" );
          sb.append( "Hashcode:     " + thread.hashCode() + "\n" );
          sb.append( "\n" );
        } else
        {
          sb.append( "\"" + thread.getName() + "\"" + "\n" );
        }
        frames = thread.getStackTrace();
        for( int j = 0; j < frames.length; j++ )
        {
          ln = frames[j].getLineNumber();
          sb.append( frames[j].getClassName() + "." + frames[j].getMethodName() + "(" + frames[j].getFileName() + ":"
              + ( ln > 0 ? ( "" + ln + "" ) : "???" ) + ")" );
          if( frames[j].isNativeMethod() )
          {
            sb.append( "[Native Method]" );
          }
          sb.append( "\n" );
        }
        if( headers )
        {
          sb.append( "\n-------------------------------------------------------------------------------\n\n" );
        } else
        {
          sb.append( "\n" );
        }
      }
      return sb.toString();
    } else if( JvmNativeState.nativeState == JvmNativeState.NATIVE_TRACING )
    {
      FTrace cmd = new FTrace();
      // This first call acts as a probe of the native tracer: if it sets traceError, no per-thread
      // traces are attempted and the fallback text is returned. It reads slot 0, so it relies on
      // enumerate having found at least one thread.
      cmd.generateSingleStackTrace( allActiveThreads[0] );
      if( cmd.traceError == false )
      {
        for( int i = 0; i < active; i++ )
        {
          Thread thread = allActiveThreads[i];
          sb.append( "Thread ID:    " + thread.getName() + "\n" );
          sb.append( "Priority:     " + thread.getPriority() + "\n" );
          sb.append( "Hashcode:     " + thread.hashCode() + "\n" );
          sb.append( "\n" );
          sb.append( cmd.generateSingleStackTrace( thread ) );
          sb.append( "\n-------------------------------------------------------------------------------\n\n" );
        }
      } else
      {
        sb.append( "FusionReactor was unable to show you the stack trace but an attempt has been made to send\nthe "
            + "stack trace to the console or your runtime log file. Please check there.\n\n"
            + "This problem may occur for the following reasons:\n\n"
            + "    1. FusionReactor was unable to capture the stack trace output.\n"
            + "       Please check your console or runtime logs for the stack trace.\n"
            + "    2. Your server has been started from the console and not as a service.\n"
            + "       Please check your console or runtime logs for the stack trace.\n"
            + "    3. The FusionReactor native library has not loaded correctly.\n"
            + "       Please check your console or runtime logs for error messages.\n\n\n" );
      }
      return sb.toString();
    } else if( JvmNativeState.nativeState == JvmNativeState.UNSUPPORTED )
    {
      return "Stack trace is not supported on this platform (" + JvmNativeState.JVM_VENDOR + ", "
          + JvmNativeState.JVM_VERSION + ")";
    }

    return "JVM Native Library state unknown: " + JvmNativeState.nativeState;
  }

  /**
   * Returns a URL value.
   *
   */
  public static String generateUrl()
  {
    URL url = null;
    IFRAMDescriptor framDescriptor = FRAMDescriptor.instance();
    try
    {
      if( framDescriptor.getUnderlyingConfiguration().get( "webserver.active", "true" ).equals( "true" ) )
      {
        // The port comes from configuration with 8088 as the default; a value that is not a number
        // makes parseInt throw NumberFormatException, which is not caught here.
        url = new URL( "http", InetAddress.getLocalHost().getCanonicalHostName(), Integer.parseInt( framDescriptor
            .getUnderlyingConfiguration().get( "webserver.port", "8088" ) ), FusionReactor.configuration.getStringValue(
            "j2ee.path", "/fusionreactor/" )
            + "fhtml" + FusionReactor.configuration.getStringValue( "j2ee.command_suffix", "cfm" )
            + "?mode=main" );
      } else
      {
        url = new URL( "http", InetAddress.getLocalHost().getCanonicalHostName(), Layout.frHtml( "main" ) );
      }
    } catch( MalformedURLException murle )
    {
      FusionReactorCoreFilter.log( murle );
      FusionReactor.log( murle.getMessage() );
    } catch( UnknownHostException uhe )
    {
      FusionReactorCoreFilter.log( uhe );
      FusionReactor.log( uhe.getMessage() );
    }
    // If the host lookup or the URL construction throws, url is still null here, so this line
    // throws a NullPointerException after the error has been logged.
    return url.toString();
  }

  /**
   * Alerts on a low-memory condition which was not triggered by a specific request, following Crash Protection memory rule(s).
   *
   * <p>An email alert is sent if enabled, and the event and the running requests are logged.</p>
   *
   * @param mp                a memory probe
   * @param cpFreeMemory      the Crash Protection freeMmory threshold (in MB), specifying an "in-credit" memory cushion; this value is
   *                          reported in FusionReactor under the combined memory status
   */
  public static void doMemoryShortage( MemoryProbe mp, long cpFreeMemory )
  {
    String logString = "Crash Protection - Memory Shortage Alert: " + getCPActualAndThresholdString( mp, cpFreeMemory );

    FusionRequest[] runningRequests = getRunningRequestArray();
    String emailTitle = CrashProtectionEmailUtility.getEmailTitle( 1 );

    if( FusionReactor.cpEmailActive )
    {
      // This alert has no triggering request, so it uses the overload without one; that is valid
      // for CP_SHORTAGE, since only CP_REJECTED_TIMEOUT needs the request.
      CrashProtection.email( emailTitle, logString + "\n\n" + decodeActionLong( CP_SHORTAGE )
          + listRunningRequests( runningRequests, new Integer( FusionReactor.cpRequestLimit ) ),
          listRunningRequestsLong( runningRequests ) );
    }

    // Unlike the request-bound variant, a failure to read the threshold is not caught here and
    // propagates to the caller.
    logMemoryProtection( CP_SHORTAGE, null, mp.getTotalFreeMemoryPercentage(), FusionReactor.configuration
        .getIntValue( "crashprotection.freemem" ) );

    logRunningRequests( runningRequests, false );
  }

  public static void log( Level level, String msg )
  {
    // Log level is ignored; lines are written only when the crash protection logfile is enabled,
    // which defaults to off.
    if( FusionReactor.configuration.getBooleanValue( "crashprotection.logfile.active", false ) )
    {
      LogHandler.log( "crashprotection", msg );
    }
  }

  public static void log( String msg )
  {
    log( Level.INFO, msg );
  }

  public static void log( String protection, String actionType, Integer memCurrent, Integer memThreshold, Integer reqCurrent,
      Integer reqThreshold, Long timeoutCurrent, Integer timeoutThreshold, String serverId, String script, FusionRequest request )
  {
    String requestDetails = null;
    // When there is no request, the request field is still written, as the formatted empty string,
    // so every line keeps the same field layout.
    if( request != null )
    {
      requestDetails = request.toString();
    } else
    {
      requestDetails = FusionReactor.toLogString( "" );
    }

    // Fields are separated by spaces, and null arguments go through toLogString, so each
    // protection type fills only its own columns.
    log( "" + System.currentTimeMillis() + " " + FusionReactor.logFileVersion + " " + FusionReactor.getStartedAt() + " "
        + FusionReactor.toLogString( protection ) + " " + FusionReactor.toLogString( actionType ) + " "
        + FusionReactor.toLogString( memCurrent ) + " " + FusionReactor.toLogString( memThreshold ) + " "
        + FusionReactor.toLogString( reqCurrent ) + " " + FusionReactor.toLogString( reqThreshold ) + " "
        + FusionReactor.toLogString( timeoutCurrent ) + " " + FusionReactor.toLogString( timeoutThreshold ) + " "
        + FusionReactor.toLogString( serverId ) + " " + FusionReactor.toLogQuotedString( script ) + " " + requestDetails );

  }

  public static String decodeActionLong( int actionType )
  {
    // The timeout description reads the request's execution state, so this overload refuses that
    // action type instead of passing a null request on.
    if( actionType == CP_REJECTED_TIMEOUT )
    {
      throw new NullPointerException( "You must call the (int, FusionRequest) overload." );
    }

    return decodeActionLong( actionType, null );
  }

  public static String decodeActionLong( int actionType, FusionRequest fr )
  {
    switch( actionType )
    {
    case CP_REJECTED_BOUNCED:
      return "This request was immediately rejected and did not run.";
    case CP_REJECTED_QUEUED:
      return "This request was queued for "
          + FusionReactor.configuration.getIntValue( "crashprotection.queue_timeout", 10 )
          + " seconds, but did not run.";
    case CP_ACCEPTED_NOTIFY:
      return "This is for notification only.  No special action was taken on the request.";
    case CP_ENQUEUED:
      return "This request has been queued.";
    case CP_REJECTED_TIMEOUT:
      // The caller must supply a non-null request for this case.
      if( !fr.hasFinished() )
      {
        return "This request ran for approximately " + fr.getExecutionTime() + "ms, and has not yet aborted. "
            + NATIVE_WARNING;
      } else
      {
        return "This request ran for approximately " + fr.getExecutionTime() + "ms, and has been aborted.";
      }
    case CP_SHORTAGE:
      return "This alert indicates a memory shortage and was not triggered by a specific request.";
    case CP_FRAPIKILL:
      return "This alert indicates a request which has been killed as a result of a FRAPI call.";
    case CP_MANUAL_KILL:
      return "This alert indicates a request which has been killed manually.";
    case CP_MANUAL_KILL_ATTEMPTED:
      return "This alert indicates a request which would not abort after a manual kill was attempted. "
          + NATIVE_WARNING;
    case CP_CANCELLED:
      return "This alert indicates a request which was manually cancelled from the queue.";
    default:
      return "Action type " + actionType + " unknown!";
    }

  }

  public static String decodeActionShort( int actionType )
  {
    switch( actionType )
    {
    case CP_REJECTED_BOUNCED:
      return "[Rejected]";
    case CP_REJECTED_QUEUED:
      return "[Queue/Expired]";
    case CP_ACCEPTED_NOTIFY:
      return "[Notify]";
    case CP_ENQUEUED:
      return "[Queued]";
    case CP_REJECTED_TIMEOUT:
      return "[Timeout/Aborted]";
    case CP_SHORTAGE:
      return "[Memory/Shortage]";
    case CP_FRAPIKILL:
      return "[FRAPI/Killed]";
    case CP_MANUAL_KILL:
      return "[Manual Kill]";
    case CP_MANUAL_KILL_ATTEMPTED:
      return "[Manual Kill Failed]";
    case CP_CANCELLED:
      return "[Cancelled]";
    default:
      return "Action type " + actionType + " unknown!";
    }

  }

  public static String decodeActionVeryShort( int actionType )
  {
    switch( actionType )
    {
    case CP_REJECTED_BOUNCED:
      return "Rejected";
    case CP_REJECTED_QUEUED:
      return "Expired";
    case CP_ACCEPTED_NOTIFY:
      return "Notify";
    case CP_ENQUEUED:
      return "Queued";
    case CP_REJECTED_TIMEOUT:
      return "Timeout";
    case CP_SHORTAGE:
      return "MemShortage";
    case CP_FRAPIKILL:
      return "FRAPI Killed";
    case CP_MANUAL_KILL:
      return "Killed Manually";
    case CP_MANUAL_KILL_ATTEMPTED:
      return "Manual Kill Failed";
    case CP_CANCELLED:
      return "Cancelled";
    default:
      return "Action type " + actionType + " unknown!";
    }
  }

  public static String decodeActionLog( int actionType )
  {
    switch( actionType )
    {
    case CP_REJECTED_BOUNCED:
      return "REJECTED";
    case CP_REJECTED_QUEUED:
      return "EXPIRED";
    case CP_ACCEPTED_NOTIFY:
      return "NOTIFY";
    case CP_ENQUEUED:
      return "QUEUED";
    case CP_REJECTED_TIMEOUT:
      return "ABORT";
    case CP_SHORTAGE:
      // A memory shortage is logged as "NOTIFY", the same code as CP_ACCEPTED_NOTIFY; the
      // protection column is what tells the two apart.
      return "NOTIFY";
    case CP_FRAPIKILL:
      return "FRAPIKILLED";
    case CP_MANUAL_KILL:
      return "MANUALLYKILLED";
    case CP_MANUAL_KILL_ATTEMPTED:
      return "MANUALKILLFAILED";
    case CP_CANCELLED:
      return "CANCELLED";
    default:
      return "ACTIONTYPE:" + actionType;
    }
  }

  public static boolean validateActionRange( int actionType )
  {
    // The range relies on the action constants being consecutive from CP_REJECTED_BOUNCED to
    // CP_CANCELLED; a new action must go inside these bounds or the bounds must be moved.
    return actionType >= CP_LOW_BOUND && actionType <= CP_UPPER_BOUND;
  }
}
