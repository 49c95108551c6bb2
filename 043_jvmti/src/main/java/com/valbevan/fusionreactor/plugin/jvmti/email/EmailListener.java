package com.valbevan.fusionreactor.plugin.jvmti.email;

import com.google.gson.annotations.Expose;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.falsemustache.TemplateException;
import com.valbevan.fusionreactor.falsemustache.TemplateProcessor;
import com.valbevan.fusionreactor.guard.api_extra.FRGuardUtils;
import com.valbevan.fusionreactor.mailer.HTMLEMail;
import com.valbevan.fusionreactor.plugin.jvmti.BreakpointLocation;
import com.valbevan.fusionreactor.plugin.jvmti.IBreakpointListener;
import com.valbevan.fusionreactor.plugin.jvmti.ICell;
import com.valbevan.fusionreactor.plugin.jvmti.ILocalVariableListener;
import com.valbevan.fusionreactor.plugin.jvmti.IMonitorListener;
import com.valbevan.fusionreactor.plugin.jvmti.IStackTraceListener;
import com.valbevan.fusionreactor.plugin.jvmti.ThreadContext;
import com.valbevan.fusionreactor.plugin.jvmti.api.JvmtiApi;
import com.valbevan.fusionreactor.plugin.jvmti.cf.CFUtils;
import com.valbevan.fusionreactor.plugin.jvmti.cf.IPageContext;
import com.valbevan.fusionreactor.plugin.jvmti.cf.IScope;
import com.valbevan.fusionreactor.plugin.jvmti.event.BreakpointEvent;
import com.valbevan.fusionreactor.plugin.jvmti.event.ExceptionEvent;
import com.valbevan.fusionreactor.plugin.jvmti.event.ExceptionThrownEvent;
import com.valbevan.fusionreactor.plugin.jvmti.event.FieldAccessEvent;
import com.valbevan.fusionreactor.plugin.jvmti.event.FieldModificationEvent;
import com.valbevan.fusionreactor.plugin.jvmti.impl.OsgiProvider;
import com.valbevan.fusionreactor.plugin.jvmti.log.Log;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;
import com.valbevan.fusionreactor.toolkit.thread.ExtendedThreadInfo;
import com.valbevan.fusionreactor.toolkit.thread.ThreadUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This class handles the {@link BreakpointEvent}'s for a Breakpoint. <p/> It takes all the
 * information and builds a map of data to pass to the template for the email, this includes
 * thread, exception, field, transaction and variable information, and builds the required stack trace
 */
public class EmailListener implements IBreakpointListener, ICell {

  /** The max number of variables that we will display in the Variables list */
  private static final int MAX_VARIABLES = Integer.getInteger("fr.jvmti.email.max.variables.count", Integer.MAX_VALUE);
  /** The max length of each variable value shown in the email */
  private static final int MAX_VAR_LENGTH = Integer.getInteger("fr.jvmti.email.max.variables.length", 100);
  /** Scope names that we should exclude from any listing */
  private static final String IGNORE_SCOPES = System.getProperty("fr.jvmti.email.ignore.scopes", "SERVER");
  /**
   * If the breakpoint is to go to an interactive mode when the email is sent
   * <p/>
   * Should be passed in from the breakpoint, and when set the breakpoint should always resume all threads
   */
  @Expose
  private boolean goInteractive = false;
  /** The timeout when paused at that email breakpoint */
  @Expose
  private int timeout = 0;

  /** The counter used to track how many events may have been missed during rate limiting */
  protected final AtomicLong counter = new AtomicLong(0);

  public EmailListener() {
    // if default constructor, we are not interactive
    this(false, 0);
  }

  public EmailListener(boolean goInteractive) {
    this(goInteractive, 0);
  }

  public EmailListener(boolean goInteractive, int timeout) {
    this.goInteractive = goInteractive;
    this.timeout = timeout;
  }

  /**
   * If this email breakpoint will cause the request to go into interactive mode
   *
   * @return {@code true} if the thread will go into interactive mode
   */
  public boolean getGoInteractive() {
    return goInteractive;
  }

  /**
   * Handle the event passed into this listener from the source
   * <p/>
   * This method should figure out if the email can be sent, and if not, count it as missed.
   * <p/> It should then use the event to build a map of data that the template needs to
   * generate the email.
   *
   * @param event The event
   * @return the action to take
   */
  @Override
  public int breakpointHit(BreakpointEvent event) {
    // Needed for the thread id in the interactive link and for the thread and depth used to list
    // variables and stack frames.
    final ThreadContext threadContext = event.getThreadContext();

    // Check rate limiting
    if (!canSendEmail()) {
      // Increment counter and return to stop until try again
      counter.incrementAndGet();

      // The return value is the action for the breakpoint source: 1 when interactive, otherwise 8.
      // The rate-limited path gives the same answer as the send path, so limiting only skips the
      // email.
      if (goInteractive) {
        return STOP;
      }
      else {
        return NOOP;
      }
    }

    // Read and reset in one step with compareAndSet. A concurrent increment made between the read
    // and the reset makes the compare fail and the loop retry, so missed events are neither lost
    // nor counted twice. Example: counter 3 becomes missed 3 and counter 0.
    long missed = 0;
    // Read missed count, while resetting
    do {
      missed = counter.get();
    }
    while (!counter.compareAndSet(missed, 0));

    // Prepare e-mail data map
    Map emailData = new HashMap();

    final String interactiveLink = Link.reactorCommand("debugDebugger",
        "&details=true&thread=" + threadContext.getThreadId());

    String baseUri = getConfigStringValue("email.instance.url");
    String instanceName = getConfigStringValue("name");
    String hostname = getConfigStringValue("email.hostname");

    emailData.put("date", HTMLEMail.formatDate(new Date()));
    // If interactive, point to the thread being paused
    emailData.put("link", (goInteractive ? baseUri + "findex.htm" + interactiveLink : baseUri));
    emailData.put("linktext", hostname + " (" + instanceName + ")");
    // This string should be set in the event from the source of breakpoints
    emailData.put("causeMessage", event.getSource().toStackTraceElement());
    final Thread thread = Thread.currentThread();
    final StringBuilder threadMessage = new StringBuilder();
    threadMessage.append(thread.getName());
    threadMessage.append("\" Id=");
    threadMessage.append(thread.getId());
    threadMessage.append(" ");
    threadMessage.append(thread.getState().toString());
    emailData.put("threadInfo", threadMessage.toString());
    emailData.put("#goInteractive", goInteractive);

    // Report where the thread is paused and how long for
    StringBuilder interActiveMessage = new StringBuilder();
    interActiveMessage.append("Thread '");
    interActiveMessage.append(threadMessage.toString());
    interActiveMessage.append("' paused at ");
    interActiveMessage.append(Formatter.formatTime(new Date()));
    if (timeout > 0) {
      interActiveMessage.append(" for ");
      // Integer division that assumes timeout is in milliseconds. Example: 90500 shows as 90
      // seconds, and anything below 1000 shows as 0 seconds.
      interActiveMessage.append((timeout / 1000));
      interActiveMessage.append(" seconds");
    }
    emailData.put("interactiveMessage", interActiveMessage.toString());

    ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
    // getThreadInfo returns null when the thread is no longer alive, and in that case every
    // allocation and timing key is left out of the map.
    ThreadInfo info = threadMXBean.getThreadInfo(thread.getId());

    if (info != null) {
      ExtendedThreadInfo threadInfo = new ExtendedThreadInfo(thread, info);

      long bytes = ThreadUtils.getThreadAllocatedBytes(threadInfo.threadInfo().getThreadId());
      // -1 is passed through unformatted, meaning allocated bytes are not available.
      emailData.put("allocMem", (bytes == -1 ? -1 : Formatter.formatMB(bytes)));

      // CPU and user times come in nanoseconds and are divided down to milliseconds. Example:
      // 2500000 ns becomes 2 ms.
      emailData.put("userTime", Formatter.formatDurationInMs(threadInfo.getUserTime() / 1000000));
      emailData.put("cpuTime", Formatter.formatDurationInMs(threadInfo.getCpuTime() / 1000000));
      emailData.put("waitTime", Formatter.formatDurationInMs(threadInfo.threadInfo().getWaitedTime()));
      emailData.put("waitCount", String.valueOf(threadInfo.threadInfo().getWaitedCount()));
      emailData.put("blockedTime", Formatter.formatDurationInMs(threadInfo.threadInfo().getBlockedTime()));
      emailData.put("blockedCount", String.valueOf(threadInfo.threadInfo().getBlockedCount()));
      emailData.put("deamon", String.valueOf(threadInfo.isDaemon()));
      // The state is fixed at RUNNABLE rather than read from info.
      emailData.put("state", "RUNNABLE");
    }

    emailData.put("#hasMissedInfo", missed > 0);
    if (missed > 0) {
      // Builds singular or plural wording. Example: 1 gives "1 email alert like this was skipped",
      // and 3 gives "3 email alerts like this were skipped".
      emailData.put("missedInfo", missed + " email alert" + (missed > 1 ? "s" : "") + " like this " +
          (missed > 1 ? "were" : "was") + " skipped due to rate limiting");
    }
    emailData.put("version", getVersion());

    // FieldModificationEvent is tested inside this branch, so it must be a subtype of
    // FieldAccessEvent. These causeMessage values overwrite the one taken from the event source.
    if (event instanceof FieldAccessEvent) {
      emailData.put("#hasField", true);

      if (event instanceof FieldModificationEvent) {
        emailData.put("fieldTitle", "Field Modification");
      }
      else {
        emailData.put("fieldTitle", "Field Access");
      }

      FieldAccessEvent access = (FieldAccessEvent)event;

      emailData.put("fieldClass", access.getField().getDeclaringClass().getName());
      emailData.put("fieldName", access.getField().getName());
      emailData.put("fieldObject", CFUtils.valueOf(access.getObject()));
      emailData.put("fieldCurrentValue", CFUtils.valueOf(access.getValue()));

      if (access instanceof FieldModificationEvent) {
        emailData.put("#isFieldModification", true);
        FieldModificationEvent modify = (FieldModificationEvent)access;
        emailData.put("fieldNewValue", CFUtils.valueOf(modify.getNewValue()));
        emailData.put("causeMessage", "Field modification : " + access.getField().getDeclaringClass().getName()
            + "." + access.getField().getName() + " = " + CFUtils.valueOf(modify.getNewValue()));
      }
      else {
        emailData.put("causeMessage", "Field access : " + access.getField().getDeclaringClass().getName() + "."
            + access.getField().getName());
        emailData.put("#isFieldModification", false);
      }
    }
    else {
      emailData.put("#hasField", false);
    }

    if (event instanceof ExceptionEvent) {
      emailData.put("#hasException", true);
      ExceptionEvent exception = (ExceptionEvent)event;
      Throwable t = exception.getException();

      if (event instanceof ExceptionThrownEvent) {
        emailData.put("exceptionTitle", "Exception Thrown");
        emailData.put("#isThrown", true);

        ExceptionThrownEvent thrownEvent = (ExceptionThrownEvent)event;
        BreakpointLocation catchLocation = thrownEvent.getCatchLocation();

        if (catchLocation != null) {
          List exceptionCatchLocation = new ArrayList();
          exceptionCatchLocation.add(generateStackTrace(catchLocation.toStackTraceElement()));
          emailData.put("$exceptionCatchLocation", exceptionCatchLocation);
        }

        emailData.put("causeMessage", "Exception thrown : " + t.getClass().getName());
      }
      else {
        emailData.put("causeMessage", "Exception caught : " + t.getClass().getName());
        emailData.put("exceptionTitle", "Exception Caught");
        emailData.put("#isThrown", false);
      }

      List causes = new ArrayList();
      // Walks the cause chain from outermost to root. Reversing the list afterwards puts the root
      // cause first. A cause chain that loops back on itself would never end this loop.
      while (t != null) {
        causes.add(serialiseException(t));

        t = t.getCause();
      }

      Collections.reverse(causes);
      emailData.put("$exceptionCauses", causes);
    }
    else {
      emailData.put("#hasException", false);
    }


    // Calculate if we should display the User-Agent field
    String userAgentEnabled = getConfigStringValue("request.logfile.useragent.mail");
    emailData.put("#userAgentDisabled", "false".equals(userAgentEnabled));


    // If there is an active master transaction
    BaseTransaction txn = getActiveMasterTransaction();
    if (txn != null) {
      emailData.put("#hasTransaction", true);

      // append running request to template
      List<Map<String, Object>> runningRequests = new ArrayList();
      runningRequests.add(FRGuardUtils.requestToEmailMap(txn, "tr_", true, Integer.MAX_VALUE));
      emailData.put("$runningReq", runningRequests);
    }
    else {
      emailData.put("#hasTransaction", false);
    }

    Set<String> scopesToIgnore = getIgnoredScopes();

    // Generate variables list
    final VariableCounter varCount = new VariableCounter(0);

    // Build the list of scopes and variables, add the local variables first
    List<Map<String, List<Map<String, String>>>> variables = new ArrayList();
    final List<Map<String, String>> localVariableTable = new ArrayList();


    /**
     * Listener for the channel of local variable to be added to the list
     */
    JvmtiApi.listVariables(threadContext.getThread(), threadContext.getStackFrameDepth(), 1,
        new ILocalVariableListener() {
          /**
           * Handle the variable from IJVMTI
           *
           * @param name the name of the variable
           * @param value its instance
           * @return if we should continue iterating
           */
          @Override
          public boolean variable(String name, Object value, String jniType) {
            // increment the counter and abort immediately if we have to
            varCount.inc();
            // inc runs before the check, so the row that pushes the count past the limit is
            // dropped and iteration stops. Example: with a limit of 2, the third variable ends the
            // listing.
            if (varCount.greaterThan(MAX_VARIABLES)) return false;

            // create the variable map
            Map<String, String> row = new HashMap();
            row.put("name", name);

            if (value != null) {
              // The value is truncated before it is escaped, so the escaped text can be longer
              // than MAX_VAR_LENGTH, since one char can become up to eight.
              row.put("value", escapeHTML(truncate(CFUtils.valueOf(value))));
            }
            else {
              row.put("value", "null");
            }

            localVariableTable.add(row);


            return true;
          }
        }
    );
    Map localVarEntry = new HashMap();
    localVarEntry.put("title", "Local Variables");
    localVarEntry.put("$variableTable", localVariableTable);
    variables.add(localVarEntry);


    // Load CF variables listing if a page context is available
    IPageContext context = CFUtils.getPageContext(event);

    if (context != null) {
      // Iterate over variables
      Collection<IScope> scopes = context.getScopes();

      if (scopes != null) {
        for (IScope scope : scopes) {

          // skip if we are ignoring the scope
          if (scopesToIgnore.contains(scope.getName())) {
            continue;
          }

          varCount.inc();

          if (varCount.greaterThan(MAX_VARIABLES)) {
            break;
          }

          List<Map<String, String>> varTable = new ArrayList();
          Iterator it = scope.getKeys();


          while (it.hasNext() && varCount.lessThanOrEqual(MAX_VARIABLES)) {

            varCount.inc();

            // Assumes the scope yields String keys. Any other key type throws ClassCastException
            // here.
            String key = (String)it.next();

            String value = CFUtils.valueOf(scope.getValue(key));

            Map<String, String> row = new HashMap();
            row.put("name", key);
            row.put("value", escapeHTML(truncate(value)));
            varTable.add(row);
          }

          // Scopes that end with no rows, because they are empty or the limit was reached, get no
          // section.
          if (!varTable.isEmpty()) {
            Map varTableWithTitle = new HashMap();
            varTableWithTitle.put("title", scope.getName());
            varTableWithTitle.put("$variableTable", varTable);
            variables.add(varTableWithTitle);
          }
        }
      }
    }

    emailData.put("$variables", variables);

    /**
     * Listener for the stack trace information
     */
    Collection<StackTraceElement> stack = new ArrayList();

    JvmtiApi.listStack(threadContext.getThread(), threadContext.getStackFrameDepth(), new IStackTraceListener() {
      @Override
      public void frame(BreakpointLocation location) {
        StackTraceElement stackTraceElement = location.toStackTraceElement();
        stack.add(stackTraceElement);
      }
    });

    StackTraceElement[] stackTraceElements = new StackTraceElement[stack.size()];
    stack.toArray(stackTraceElements);

    // TreeMap keyed by frame depth. generateStackTrace looks up locks by frame index, so monitor
    // depths must count from the same frame as the listed stack.
    final Map<Integer, Object> locks = new TreeMap();

    event.listOwnedMonitors(new IMonitorListener() {
      @Override
      public void monitor(Object object, int depth) {
        locks.put(depth, object);
      }
    });

    emailData.put("$trace", generateStackTrace(stackTraceElements, locks));


    // Send email
    try {
      mail(generateEmailBody(emailData));
    }
    catch (TemplateException ex) {
      Log.logError("Cannot generate email body", ex);
    }


    if (goInteractive) {
      return STOP;
    }
    else {
      return NOOP;
    }
  }

  /**
   * Prevent HTML injection through escaping the string before sending over email
   *
   * @param s the string to escape
   * @return the new HTML string
   */
  public static String escapeHTML(String s) {
    // Escapes every non-ASCII char and the chars " < > & as a decimal character reference.
    // Example: '<' becomes &#60;. s must not be null.
    StringBuilder out = new StringBuilder(Math.max(16, s.length()));
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c > 127 || c == '"' || c == '<' || c == '>' || c == '&') {
        out.append("&#");
        out.append((int)c);
        out.append(';');
      }
      else {
        out.append(c);
      }
    }
    return out.toString();
  }

  /** Check if it's possible to send an e-mail (not blocked by rate limiting, ...) */
  protected boolean canSendEmail() {
    OsgiProvider osgi = OsgiProvider.getInstance();
    if (osgi != null) {
      IEmailSender sender = osgi.getSender();
      // Both conditions must hold. With no provider, nothing is sent and the event counts as
      // missed.
      return sender.isEnabled() && sender.canSend();
    }
    return false;
  }

  /** Send generated e-mail, basically Mailer proxy */
  protected void mail(String html) {
    OsgiProvider osgi = OsgiProvider.getInstance();
    if (osgi != null) {
      IEmailSender sender = osgi.getSender();
      // The second argument is always an empty string.
      sender.sendHtml(html, "");
    }
  }

  protected String getVersion() {
    OsgiProvider osgi = OsgiProvider.getInstance();
    if (osgi != null) {
      return osgi.getVersion().getVersion();
    }
    return "";
  }


  /** Query configuration for a String value */
  protected String getConfigStringValue(String key) {
    OsgiProvider osgi = OsgiProvider.getInstance();
    if (osgi != null) {
      IConfiguration config = osgi.getConfiguration();
      // Returns null when no provider exists, and callers concatenate the result directly.
      return config.getStringValue(key);
    }
    return null;
  }

  protected BaseTransaction getActiveMasterTransaction() {
    OsgiProvider osgi = OsgiProvider.getInstance();
    if (osgi != null) {
      ITransit transit = osgi.getTransit();
      return transit.getActiveMasterTransaction();
    }
    return null;
  }

  @Override
  public String toString() {
    return "EmailListener#" + hashCode();
  }

  @Override
  public Cell getCell() {
    if (goInteractive) {
      return new Cell("Email Alert<br>Interactive");
    }
    else {
      return new Cell("Email Alert");
    }
  }

  protected static String generateEmailBody(Map emailData) throws TemplateException {
    TemplateProcessor processor = new TemplateProcessor(
        EmailListener.class.getResourceAsStream("/jvmti-mail.html"), emailData);
    return processor.process();
  }

  protected static Map<String, Object> serialiseException(Throwable t) {
    Map<String, Object> map = new HashMap();

    List<Map<String, Object>> stack = generateStackTrace(t.getStackTrace(), null);
    map.put("$exceptionStack", stack);
    map.put("exceptionMessage", t.getMessage());
    map.put("exceptionClassname", t.getClass().getName());

    return map;
  }

  protected static List<Map<String, Object>> generateStackTrace(StackTraceElement[] elements,
                                                                Map<Integer, Object> locks) {
    ArrayList<Map<String, Object>> maps = new ArrayList();

    // Starts at -1 so the first element is index 0, which matches the monitor depth keys.
    int counter = -1;
    for (StackTraceElement element : elements) {
      counter++;

      Map<String, Object> stackInfo = generateStackTrace(element);

      if (locks != null) {
        Object lock = locks.get(counter);
        // extra is set to an empty string for every frame whenever locks is supplied, so the
        // template always finds the key. Exception stacks pass null and omit it.
        stackInfo.put("extra", "");
        if (lock != null) {
          StringBuilder str = new StringBuilder();
          str.append(" - locked <0x");
          // The identity hash shown in hex, the same form used in JVM thread dumps. Example: hash
          // 255 prints as <0xff>.
          str.append(Integer.toHexString(System.identityHashCode(lock)));
          str.append("> (a ");
          str.append(lock.getClass().getName());
          str.append(")<br/>");
          stackInfo.put("extra", str);
        }
      }

      maps.add(stackInfo);
    }

    return maps;
  }

  /**
   * Create the map for the given {@link StackTraceElement}
   *
   * @param element to create the map for
   * @return the map to use in the template
   */
  protected static Map<String, Object> generateStackTrace(StackTraceElement element) {
    Map<String, Object> map = new HashMap();

    map.put("line", element.getLineNumber());
    // The line is shown only for non-native frames with a positive line number. Negative values
    // mean unknown or native.
    map.put("#sLine", !(element.isNativeMethod() || element.getLineNumber() <= 0));
    map.put("file", (element.isNativeMethod() ? "Native Method" : (
        element.getFileName() == null ? "Unknown Source" : element.getFileName())));
    map.put("method", Formatter.htmlEscape(element.getMethodName()));
    map.put("class", element.getClassName());

    return map;
  }

  /**
   * A class for counting variables in scopes
   */
  private static class VariableCounter {
    /** The number of counted variables */
    private int count;

    /**
     * The constructor
     *
     * @param count starting number
     */
    public VariableCounter(int count) {
      this.count = count;
    }

    @Override
    public String toString() {
      return Integer.toString(count);
    }

    /** Increase the counter */
    public int inc() {
      // Post-increment returns the old value. Callers ignore it and compare the updated count.
      return count++;
    }

    public boolean greaterThan(int limit) {
      return count > limit;
    }

    public boolean lessThanOrEqual(int limit) {
      return count <= limit;
    }
  }

  /**
   * Truncates a given String to at most MAX_VAR_LENGTH characters
   *
   * @param str The string to be modified
   * @return A string of at most MAX_VAR_LENGTH characters
   */
  public static String truncate(String str) {
    // Keeps the first MAX_VAR_LENGTH chars, 100 by default, with no ellipsis added. str must not
    // be null.
    if (str.length() > MAX_VAR_LENGTH) return str.substring(0, MAX_VAR_LENGTH);
    return str;
  }

  /**
   * Returns a set containing strings that match variables scopes which should be excluded in the listing
   *
   * @return A set of scope names that should be ignored
   */
  public static Set<String> getIgnoredScopes() {
    // Split on commas with no trimming. Example: "SERVER,APPLICATION" ignores both of those
    // scopes.
    String[] scopes = IGNORE_SCOPES.split(",");
    Set<String> toIgnore = new HashSet<String>();
    toIgnore.addAll(Arrays.asList(scopes));
    return toIgnore;
  }
}
