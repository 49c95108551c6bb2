/*
 * Renders an HTML stack-trace page for an admin command, choosing what to show from request
 * parameters. An id of "-1" shows every tracked request, "-2" every live JVM thread, any other id
 * one tracked request, and "name" one thread looked up by name; with no parameter, every tracked
 * request is rendered. Most dump methods write the page header with write() themselves and return
 * the body, which doCommand then writes. htmlPrettyPrintStackTrace builds each thread's detail
 * from ThreadMXBean data or from a native text dump, depending on JvmNativeState.nativeState. That
 * native dump is fetched once per instance and then cached, and traceError remembers a failed
 * fetch.
 */
package com.valbevan.fusionreactor.commands;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.FusionRequest;
import com.valbevan.fusionreactor.core.security.InsufficientPrivilegeException;
import com.valbevan.fusionreactor.crashprotection.CrashProtection;
import com.valbevan.fusionreactor.filter.FusionReactorCoreFilter;
import com.valbevan.fusionreactor.logging.LogHandler;
import com.valbevan.fusionreactor.nativelib.NativeMetric;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.ui.Layout;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Deliver stack & status information on a given thread or request
 */

public class FTrace extends AbstractCommand {

  /**
   * Returned by generateSingleStackTrace when the native dump cannot be obtained. dumpAllThreads
   * also shows it in place of every trace.
   */
  public static final String TRACE_ERROR_TEXT = "FusionReactor was unable to show you the stack trace but an attempt has been made to send\n" +
                                                 "the stack trace to the console or your runtime log file. Please check there.\n\n" +
                                                 "This problem may occur for the following reasons:\n\n" +
                                                 "    1. FusionReactor was unable to capture the stack trace output.\n" +
                                                 "       Please check your console or runtime logs for the stack trace.\n" +
                                                 "    2. Your server has been started from the console and not as a service.\n" +
                                                 "       Please check your console or runtime logs for the stack trace.\n" +
                                                 "    3. The FusionReactor native library has not loaded correctly.\n" +
                                                 "       Please check your console or runtime logs for error messages.\n\n";
  /**
   * Null until the first successful generateSingleStackTrace call, which fills it. After that it
   * holds the whole dump plus two trailing newlines. It is not refreshed for the life of this
   * instance, so every thread on one page is cut from the same snapshot.
   */
  private String nativeUnparsedStacktrace = null;
  /**
   * Becomes true only when the native dump request returns null, and then stays true. Every later
   * generateSingleStackTrace call returns the notice text without asking the native library again.
   */
  public boolean traceError = false;

  public FTrace() {
  }

  /**
   * Deliver the stack trace / pretty print
   */

  public void doCommand(Object[] objects) throws InsufficientPrivilegeException {
    /*Check current user state and throw exception if session does not have required priviledges*/
    assertRoleAtLeast(Role.Observer, "Stack Trace");

    // objects[0] must be the map of tracked requests keyed by request id string. Every value is
    // cast to FusionRequest.
    LinkedHashMap requestMap = (LinkedHashMap) objects[0];
    String id = (String) parameters.get("id");
    String tid = (String) parameters.get("name");
    StringBuffer outBuff;

    outBuff = new StringBuffer();
    try {

      // An id parameter takes precedence, so a name parameter is ignored whenever id is also
      // present.
      if (id != null) {
        if (id.equals("-1")) {
          /* show all running requests */
          outBuff.append(dumpAllRequests(requestMap));
        } else if (id.equals("-2")) {
          /* show all running threads */
          outBuff.append(dumpAllThreads());
        } else {
          /*find and dump the appropriate stack trace*/
          outBuff.append(dumpRequestById(id, requestMap));
        }
      } else if ((tid = (String) parameters.get("name")) != null) {
        /* application specified name of thread to search for */
        outBuff.append(dumpArbitraryStackTrace(tid));
      } else {
        // The buffer is replaced here rather than appended to. With a null request, dumpStackTrace
        // renders every entry in the map.
        outBuff = dumpStackTrace(null, requestMap);
      }

      // On most paths the page header has already been written by the dump method, so this body
      // must be written after it for the page to be well formed.
      write(outBuff.toString());
    } catch (Error x) {
      /* Older JVMs may not support thread stack traces; log the error */
      FusionReactorCoreFilter.log(x);
    }
  }

  /**
   * Before the lookup, each call logs a text dump of all stacks to the "stacktrace" log, prefixed
   * by the current time in milliseconds. An unknown id produces a complete page returned as one
   * string. A known id is delegated to dumpStackTrace.
   */
  private String dumpRequestById(String id, LinkedHashMap requestMap) throws NoSuchMethodError {
    FusionRequest fr;
    StringBuffer outBuff;

    LogHandler.log("stacktrace", System.currentTimeMillis() + " User Requested Thread Stack Trace follows:\n" + CrashProtection.getTextStacks(false));

    // The lookup runs while holding FusionReactor.requestMap's monitor. dumpStackTrace takes the
    // same monitor again, which works because Java monitors are reentrant.
    synchronized (FusionReactor.requestMap) {
      fr = id != null ? (FusionRequest) requestMap.get(id) : null;

      if (fr == null) {
        PageLayoutEngine layout = new PageLayoutEngine();
        /*display the page header*/
        layout.setHeaderText("Stack Trace");
        // On this path nothing has been written yet, so header, message and footer are built
        // together into the returned string.
        layout.includeForm();
        layout.setBackUrl((String) parameters.get("backUrl"));

        return layout.startLayout() + "Process or thread not found. Process has probably already completed execution." + layout.endLayout();
      }

      outBuff = dumpStackTrace(fr, requestMap);
      return outBuff.toString();
    }
  }

  /**
   * The header is written immediately, and the return value carries the body and footer. With a
   * request, it adds Refresh and Kill buttons that link back by request id. With null, it prints
   * every tracked request, or a not-found message when the map is empty.
   */
  private StringBuffer dumpStackTrace(FusionRequest frequest, LinkedHashMap requestMap) throws NoSuchMethodError {
    String backUrl;
    StringBuffer outputBuffer = new StringBuffer();
    backUrl = (String) parameters.get("backUrl");
    PageLayoutEngine layout = new PageLayoutEngine();
    /*display the page header*/
    layout.setHeaderText("Stack Trace");
    layout.includeForm();
    layout.setBackUrl(backUrl);
    write(layout.startLayout());
    if (frequest != null) {
      outputBuffer.append("<script language='javascript'>");
      // The generated JavaScript replaces the first '#' in the id with %23 so the id survives as a
      // URL parameter. When backUrl is set, it is JavaScript-escaped here and passed through
      // escape() in the browser. Otherwise the location string is simply closed with a quote.
      outputBuffer.append("function clickTrace(id){id = id.replace('#', '%23');document.location=\"" + Layout.frLink("ftrace", "?id=\"+id+\"" + (backUrl != null && !backUrl.equals("") ? "&backUrl=\"+escape('" + Layout.jsEscape(backUrl) + "');" : "\";")) + "}\n");
      outputBuffer.append("function clickKill(id){var reply=confirm('Are you sure you want to kill this thread: '+id+'?');if(reply){id = id.replace('#', '%23');document.location=\"" + Layout.frLink("fkill", "?mode=frid&id=\"+id+\"" + (backUrl != null && !backUrl.equals("") ? "&backUrl=\"+escape('" + Layout.jsEscape(backUrl) + "');" : "\";")) + "}}\n");
      outputBuffer.append("</script>");
      outputBuffer.append("<table width='100%' cellspacing='0' cellpadding='0' border='0' class='currentMemory'><tr><td width='50%'>");
      // The Kill button is emitted only for users whose role reaches InstanceAdministrator.
      // Refresh is shown to every user who passed the Observer check.
      if (getUser().getRole().isSufficientToAccess(Role.InstanceAdministrator)) {
        // The id sits inside a JavaScript string inside an HTML attribute. It is therefore
        // JavaScript-escaped first and HTML-escaped second.
        outputBuffer.append("<input type='button' value='Kill' onclick='javascript:clickKill(\"" + Layout.htmlEscape(Layout.jsEscape(frequest.getRequestId())) + "\")'>");
      }
      outputBuffer.append("<br></td><td width='50%' align='right'><input type='button' value='Refresh' onclick='javascript:clickTrace(\"" + Layout.htmlEscape(Layout.jsEscape(frequest.getRequestId())) + "\")'><br></td>");
      outputBuffer.append("</tr></table>" + PageLayoutEngine.layoutSeparator());
    }
    outputBuffer.append("<pre>");

    synchronized (FusionReactor.requestMap) {
      if (frequest != null) {
        outputBuffer.append(htmlPrettyPrintStackTrace(frequest));
      } else {
        Object key;
        Iterator keys = requestMap.keySet().iterator();

        // For an empty map, the message is placed between a closing and a reopening pre tag so it
        // renders outside the preformatted block.
        if (keys.hasNext()) {
          while (keys.hasNext()) {
            key = keys.next();
            frequest = (FusionRequest) requestMap.get(key);
            outputBuffer.append(htmlPrettyPrintStackTrace(frequest));
          }
        } else {
          outputBuffer.append("</pre>Process or thread not found. Process has probably " +
              "already completed execution.<pre>");
        }
      }
    }
    /* render page footer etc */
    outputBuffer.append("</pre>" + layout.endLayout());
    return outputBuffer;
  }

  /**
   * Finds a live thread by name through FusionReactor.findThreadByName. The header and an opening
   * pre tag are written at once. The Kill link uses mode=name, so the kill command also receives
   * the thread name rather than a request id.
   */
  private StringBuffer dumpArbitraryStackTrace(String name) {
    Thread found;
    String backUrl;
    StringBuffer outputBuffer = new StringBuffer();

    backUrl = (String) parameters.get("backUrl");

    LogHandler.log("stacktrace", System.currentTimeMillis() + " User Requested Thread Stack Trace follows:\n" + CrashProtection.getTextStacks(false));

    PageLayoutEngine layout = new PageLayoutEngine();
    layout.setHeaderText("Stack Trace");
    layout.includeForm();
    layout.setBackUrl(backUrl);
    write(layout.startLayout() + "<pre>");

    found = FusionReactor.findThreadByName(name);

    if (found == null) {
      // The name comes straight from the request parameters, so it is HTML-escaped before being
      // echoed.
      outputBuffer.append("Thread " + Layout.htmlEscape(name) + " was not found in the pool of active threads.");
    } else {
      outputBuffer.append("<script language='javascript'>");
      outputBuffer.append("function clickTrace(id){id = id.replace('#', '%23');document.location=\"" + Layout.frLink("ftrace", "?name=\"+id+\"" + (backUrl != null && !backUrl.equals("") ? "&backUrl=\"+escape('" + Layout.jsEscape(backUrl) + "');" : "\";")) + "}\n");
      outputBuffer.append("function clickKill(id){var reply=confirm('Are you sure you want to kill this thread: '+id+'?');if(reply){id = id.replace('#', '%23');document.location=\"" + Layout.frLink("fkill", "?mode=name&id=\"+id+\"" + (backUrl != null && !backUrl.equals("") ? "&backUrl=\"+escape('" + Layout.jsEscape(backUrl) + "');" : "\";")) + "}}\n");
      outputBuffer.append("</script>");
      outputBuffer.append("<table width='100%' cellspacing='0' cellpadding='0' border='0' class='currentMemory'><tr><td width='50%'>");
      if (getUser().getRole().isSufficientToAccess(Role.InstanceAdministrator)) {
        outputBuffer.append("<input type='button' value='Kill' onclick='javascript:clickKill(\"" + Layout.htmlEscape(Layout.jsEscape(found.getName())) + "\")'>");
      }
      outputBuffer.append("<br></td><td width='50%' align='right'><input type='button' value='Refresh' onclick='javascript:clickTrace(\"" + Layout.htmlEscape(Layout.jsEscape(found.getName())) + "\")'><br></td>");
      outputBuffer.append("</tr></table>" + PageLayoutEngine.layoutSeparator());
      outputBuffer.append(htmlPrettyPrintStackTrace(found));
    }
    outputBuffer.append("</pre>" + layout.endLayout());
    return outputBuffer;
  }

  /**
   * Shows the thread serving the request, together with that request's details.
   */
  private StringBuffer htmlPrettyPrintStackTrace(FusionRequest frequest) {
    return htmlPrettyPrintStackTrace(frequest.getThread(), frequest);
  }

  /**
   * Passes a null request, so the request-specific lines are skipped.
   */
  private StringBuffer htmlPrettyPrintStackTrace(Thread thread) {
    return htmlPrettyPrintStackTrace(thread, null);
  }

  /**
   * Starts with the trace time and optional request details, then branches on nativeState. A state
   * matching none of the three branches yields just that header.
   */
  private StringBuffer htmlPrettyPrintStackTrace(Thread thread, FusionRequest frequest) {
    Date date = new Date();

    StackTraceElement[] frames;
    StringBuffer outputBuffer = new StringBuffer();

    outputBuffer
        .append("<span class='trace'><b>Thread Stack Trace</b><br>Trace Time:   ")
        .append(formatter.format(date))
        .append("<br>");

    if (frequest != null) {
      outputBuffer.append(
          "Request ID:   " + frequest.getRequestId() + "<br>" +
              "Script Name:  " + Layout.htmlEscape(frequest.getUrlOrScriptName())

      );
      // The query string is added after a '?' only when it is non-empty.
      if (frequest.getQueryString() != null && !frequest.getQueryString().equals("")) {
        outputBuffer.append("?" + Layout.htmlEscape(frequest.getQueryString()));
      }

      outputBuffer.append(
          "<br>" +
              "Started:      " + Layout.niceDate(frequest.getDateMillis()) + "<br>" +
              "Exec Time:    " + frequest.getExecutionTime() + "ms<br>" +
              "Memory Used:  (" + frequest.getUsedMemoryPercentageAsString() + ")" + Layout.numberInK(frequest.getUsedMemory()) + "KB<br>" +
              "Memory Free:  " + Layout.numberInK(frequest.getTotalFree()) + "KB<br>"

      );
    }

    if (JvmNativeState.nativeState == JvmNativeState.JAVA5_TRACING) {
      ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
      // Integer.MAX_VALUE as the depth asks for the full stack. getThreadInfo returns null when
      // the id no longer belongs to a live thread.
      ThreadInfo threadInfo = threadMXBean.getThreadInfo(thread.getId(), Integer.MAX_VALUE);
      int ln;
      String[] components;
      String displayName;

      if (threadInfo == null) {
        outputBuffer.append(
            "Thread ID:    0x" + Long.toHexString(thread.getId()) + "<br>" +
                "No information available;  thread has already completed or died.<br>"

        );
        // Returns without frames, because a dead thread has nothing more to report.
        return outputBuffer;
      }

      // The id is shown in hex and in decimal; for example, id 26 prints as "0x1a (26)".
      outputBuffer.append(
          "Thread ID:    0x" + Long.toHexString(threadInfo.getThreadId()) + " (" + threadInfo.getThreadId() + ")<br>" +
              "Thread Name:  " + Layout.htmlEscape(threadInfo.getThreadName()) + "<br>" +
              "Priority:     " + thread.getPriority() + "<br>" +
              "Hashcode:     " + thread.hashCode() + "<br>" +
              "State:        " + Layout.htmlEscape(threadInfo.getThreadState().toString()) + "<br><br>"

      );

      outputBuffer.append(Layout.htmlEscape(generateTMIHeader(thread, threadInfo)) + "<br><br>");

      // These frames come from a separate call to Thread.getStackTrace, so they can differ from
      // the ThreadInfo snapshot used for the state and lock lines.
      frames = thread.getStackTrace();
      for (int i = 0; i < frames.length; i++) {
        ln = frames[i].getLineNumber();

        // A line number of zero or below, as for native or unknown positions, is shown as ???.
        outputBuffer.append(
            "<span class='traceClass'>" + frames[i].getClassName() + "</span>." +
                "<span class='traceMethod'>" + frames[i].getMethodName() + "</span>(" +
                "<span class='traceFile'>" + frames[i].getFileName() + "</span>:" +
                "<span class='traceLine'>" + (ln > 0 ? "" + ln : "<span class='traceLine'>???</span>") + "</span>)"

        );

        if (frames[i].isNativeMethod()) {
          outputBuffer.append("<span class='traceNative'>[Native Method]</span>");
        }

        outputBuffer.append("<br>");

        outputBuffer.append("</span>");

        // Lock details are printed only once, after the top frame. A lock name has the form
        // class@hexHash, so "java.lang.Object@1b6d3586" prints as "- waiting on <0x1b6d3586> (a
        // java.lang.Object".
        if (i == 0 && threadInfo.getLockName() != null) {
          /* Monitor that the thread is currently waiting on */
          components = threadInfo.getLockName().split("@");
          displayName = components[1];
          outputBuffer.append("- waiting on <0x" + displayName + "> (a " + components[0]);
          long lockOwnerId = threadInfo.getLockOwnerId();
          // getLockOwnerId returns -1 when no thread owns the lock, so only then is the owner
          // clause left out.
          if (lockOwnerId > -1) {
            /* the monitor is held by another thread */
            outputBuffer.append(" held by thread " + threadInfo.getLockOwnerId() + ", " + Layout.htmlEscape(threadInfo.getLockOwnerName()) + ")<br>");
          } else {
            outputBuffer.append(")<br>");
          }
        }
      }

    } else if (JvmNativeState.nativeState == JvmNativeState.NATIVE_TRACING) {
      // In native mode the thread name appears under the "Thread ID" label. The matching block of
      // the text dump is escaped and shown as preformatted text.
      outputBuffer.append(
          "Thread ID:    " + Layout.htmlEscape(thread.getName()) + "<br>" +
              "Priority:     " + thread.getPriority() + "<br>" +
              "Hashcode:     " + thread.hashCode() + "<br><br>"

      );
      outputBuffer.append("<pre>");
      outputBuffer.append(Layout.htmlEscape(generateSingleStackTrace(thread)));
      outputBuffer.append("</pre> ");
    } else if (JvmNativeState.nativeState == JvmNativeState.UNSUPPORTED) {
      // The JVM vendor and version are included so the user can tell which runtime lacks support.
      outputBuffer.append("Stack trace is not supported on this platform (" + JvmNativeState.JVM_VENDOR + ", " + JvmNativeState.JVM_VERSION + ")<br>");
    }

    return outputBuffer;
  }

  /**
   * Builds a one-line summary in the style of a JVM thread dump: quoted name, "daemon" when set,
   * priority, then a state phrase. The phrase uses the simple class name of the top frame; for
   * example, "java.lang.Thread" is split on dots to give "Thread".
   */
  private String generateTMIHeader(Thread thread, ThreadInfo threadInfo) {
    StringBuffer tmiHeader = new StringBuffer();
    StackTraceElement[] frames = threadInfo.getStackTrace();

    tmiHeader.append("\"" + threadInfo.getThreadName() + "\" ");

    if (thread.isDaemon()) {
      tmiHeader.append("daemon ");
    }
    tmiHeader.append("prio=" + thread.getPriority());

    Thread.State threadState = threadInfo.getThreadState();
    String[] fqClassName = null;
    String className = null;

    if (frames.length > 0) {
      fqClassName = frames[0].getClassName().split("\\.");
      className = fqClassName[fqClassName.length - 1];
    }

    // The sleep test comes first, so a thread inside Thread.sleep shows "sleeping" rather than the
    // generic timed-waiting text.
    if (className != null && className.equals("Thread") && frames[0].getMethodName().equals("sleep")) {
      tmiHeader.append(" sleeping");
    } else if (threadState == Thread.State.RUNNABLE) {
      tmiHeader.append(" runnable");
    } else if (threadState == Thread.State.WAITING || (threadState == Thread.State.TIMED_WAITING && className != null)) {
      tmiHeader.append(" in " + className + "." + frames[0].getMethodName() + "()");
    } else if (threadState == Thread.State.BLOCKED) {
      tmiHeader.append(" waiting for monitor entry");
    } else if (threadState == Thread.State.NEW) {
      tmiHeader.append(" allocated");
    } else if (threadState == Thread.State.TERMINATED) {
      tmiHeader.append(" terminated");
    }

    return tmiHeader.toString();
  }

  /**
   * The first call asks NativeMetric for a dump of all threads, and later calls reuse the cache.
   * Each call cuts out the block for one thread by name.
   */
  public String generateSingleStackTrace(Thread inThread) {
    if (traceError) return TRACE_ERROR_TEXT;

    /* First, snap a copy of ALL thread stack traces if we have not yet done so */
    if (nativeUnparsedStacktrace == null) {
      nativeUnparsedStacktrace = NativeMetric.requestStackDump();

      if (nativeUnparsedStacktrace == null) {
        traceError = true;
        return TRACE_ERROR_TEXT;
      } else {
        // The two appended newlines guarantee a blank line after the last thread. Without them,
        // the pattern's closing ^$ could never match the final block.
        nativeUnparsedStacktrace = nativeUnparsedStacktrace + "\n\n";
      }
    }

    String threadSought = inThread.getName();

    // DOTALL lets the lazy .*? cross line breaks, and MULTILINE lets ^$ match an empty line inside
    // the dump. If two threads share a name, find returns whichever block appears first.
    String pattern = "\"\\Q" + threadSought + "\\E\".*?^$";
    Pattern p = Pattern.compile(pattern, Pattern.DOTALL | Pattern.MULTILINE);
    Matcher m = p.matcher(nativeUnparsedStacktrace);

    boolean found = m.find();
    if (found) {
      return m.group(0);
    } else {
      return "Thread not found or already finished.";
    }

    /*
     * NOTES:
     *
     * \Q in the expression means "start quoting the following"
     * \E ends this quoting
     *
     * Thus, the above pattern matches the thread name literally, even if the thread name contains RE chars.
     *
     * The match runs from the double-quoted thread name up to the first blank line,
     * which covers the thread header line and its stack trace.
     **/

  }

  /**
   * display all running requests stack traces
   */
  private StringBuffer dumpAllRequests(LinkedHashMap requestMap) {
    // The header and the start of the refresh script are written immediately. The script's path is
    // built from the j2ee.path and j2ee.command_suffix settings, with id=-1, so refreshing reloads
    // this same view.
    StringBuffer outputBuffer = new StringBuffer();
    FusionRequest fr;
    Iterator iter;
    String backUrl;
    boolean somethingDisplayed = false;

    backUrl = (String) parameters.get("backUrl");
    LogHandler.log("stacktrace", System.currentTimeMillis() + " User Requested Thread Stack Trace follows:\n" + CrashProtection.getTextStacks(false));

    PageLayoutEngine layout = new PageLayoutEngine();
    /*display the page header*/
    layout.setHeaderText("All Running Request Stack Traces");
    layout.includeForm();
    layout.setBackUrl(backUrl);
    // The script's document.location string is left open here; the optional backUrl (or the
    // closing quote) and the closing ; } are appended at the start of the returned buffer, so the
    // two must be written back to back.
    write(layout.startLayout() + "<script language='javascript'>" +
        "function refreshStackTrace()" +
        "{" +
        "document.location=\"" + configuration.getStringValue("j2ee.path", "") + "ftrace" + configuration.getStringValue("j2ee.command_suffix", "") + "?id=-1"
    );

    // With a backUrl, the script line continues with a string concatenation; otherwise it just
    // closes the quote opened in the written header.
    if (backUrl != null && !backUrl.equals("")) {
      outputBuffer.append("&backUrl=\"+escape('" + Layout.jsEscape(backUrl) + "')");
    } else {
      outputBuffer.append("\"");
    }
    outputBuffer.append(";" +
        "}" +
        "</script>" +
        "<table width='100%' cellspacing='0' cellpadding='0' border='0' class='currentMemory'>" +
        "<tr><td align='right'><input type='button' value='Refresh' onclick='javascript:refreshStackTrace();'><br></td></tr>" +
        "</table>" + PageLayoutEngine.layoutSeparator() + "<pre>"
    );

    // The map is iterated while holding FusionReactor.requestMap's monitor.
    synchronized (FusionReactor.requestMap) {
      for (iter = requestMap.values().iterator(); iter.hasNext(); ) {
        fr = (FusionRequest) iter.next();
        // The separator goes before every entry except the first, so none appears at the top or
        // bottom.
        if (somethingDisplayed) outputBuffer.append("<br><hr><br>");
        else somethingDisplayed = true;
        outputBuffer.append(htmlPrettyPrintStackTrace(fr));
      }
    }
    outputBuffer.append("</pre>");

    // The pre block is already closed, so this message renders as normal text.
    if (!somethingDisplayed) {
      outputBuffer.append("There are no requests currently running.");
    }

    outputBuffer.append(layout.endLayout());
    return outputBuffer;
  }

  /**
   * display all Java active threads
   */
  private StringBuffer dumpAllThreads() {
    // Lists every live thread, not only request threads. The header and refresh script are written
    // first, as in dumpAllRequests, but the link here comes from Layout.frLink with id=-2.
    StringBuffer outputBuffer = new StringBuffer();
    String backUrl;
    ThreadGroup rootThreadGroup;
    Thread[] allActiveThreads;

    int active;
    boolean somethingDisplayed = false;

    backUrl = (String) parameters.get("backUrl");

    PageLayoutEngine layout = new PageLayoutEngine();
    /*display the page header*/
    layout.setHeaderText("All Thread Stack Traces");
    layout.includeForm();
    layout.setBackUrl(backUrl);
    write(layout.startLayout() + "<script language='javascript'>" +
        "function refreshStackTrace()" +
        "{" +
        "document.location=\"" + Layout.frLink("ftrace", "?id=-2"));

    if (backUrl != null && !backUrl.equals("")) {
      outputBuffer.append("&backUrl=\"+escape('" + Layout.jsEscape(backUrl) + "')");
    } else {
      outputBuffer.append("\"");
    }

    outputBuffer.append(";}" +
        "</script>" +
        "<table cellspacing='0' cellpadding='0' border='0' class='currentMemory' align='right'><tr><td><input type='button' value='Refresh' onclick='javascript:refreshStackTrace();'><br></td></tr></table>" +
        PageLayoutEngine.layoutSeparator() + "<pre>");


    // In unsupported mode, only the platform message is shown and no threads are enumerated.
    if (JvmNativeState.nativeState == JvmNativeState.UNSUPPORTED) {
      outputBuffer.append(JvmNativeState.getUnsupportedMessage());
      outputBuffer.append("</pre>");
    } else {
      /* Enumerate all threads below the root thread group */
      rootThreadGroup = FusionReactor.findRootThreadGroup();
      // activeCount is only an estimate, and enumerate drops threads that do not fit. The array is
      // therefore sized at double the estimate. Passing true includes every subgroup of the root
      // group.
      allActiveThreads = new Thread[rootThreadGroup.activeCount() * 2];
      // active is the number of slots actually filled, and the remaining slots stay null.
      active = rootThreadGroup.enumerate(allActiveThreads, true);

      LogHandler.log("stacktrace", System.currentTimeMillis() + " User Requested Thread Stack Trace follows:\n" + CrashProtection.getTextStacks(false));

      if (JvmNativeState.nativeState == JvmNativeState.NATIVE_TRACING) {
        // OK, for native tracing, we want to try and make sure that
        // it can call the JVM stack trace successfully before we
        // start dumping the data out. Otherwise we risk outputting
        // a partial pre block and having quite a lot of output that
        // is harder to read.
        generateSingleStackTrace(allActiveThreads[0]);

        // traceError is set by the probe call above. On failure, the notice replaces all thread
        // output.
        if (traceError) {
          /*Check if unable to display the stacktrace and if so just print a nice notice*/
          outputBuffer.append(TRACE_ERROR_TEXT);
          outputBuffer.append(layout.endLayout());
          return outputBuffer;
        }
      }


      // The loop is bounded by active rather than by the array length, so the null slots are never
      // passed on.
      for (int i = 0; i < active; i++) {
        if (somethingDisplayed) outputBuffer.append("<br><hr><br>");
        else somethingDisplayed = true;
        outputBuffer.append(htmlPrettyPrintStackTrace(allActiveThreads[i]));
      }
      outputBuffer.append("</pre>");

      if (!somethingDisplayed)
        outputBuffer.append("There are no processes currently running.");
    }

    outputBuffer.append(layout.endLayout());
    return outputBuffer;
  }


  /**
   * Formats the trace time as hours, minutes, seconds and milliseconds, then day, abbreviated
   * month and four-digit year. A single S prints milliseconds without zero padding.
   */
  private static final DateFormat formatter = new SimpleDateFormat("HH:mm:ss.S dd-MMM-yyyy");
}
