/*
 * Hooks the `warn` and `error` methods of SLF4J `Logger` implementations in common logging
 * packages. Each call goes through `getAdvice`, which first copies the current trace id, span id
 * and trace flags into the SLF4J MDC, removing a key when its value is absent. It then rebuilds
 * the log text from the arguments. The first String argument is the message, and later arguments,
 * with arrays flattened, are formatted into it by the logger's own `MessageFormatter` through
 * reflection. Any Throwable is appended, and the result goes to `LogUtils` for the matching level.
 * Failures are debug-logged and the base advice is always returned.
 */
package com.valbevan.fusionreactor.agent.pointcuts.logtracker;

import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.lang.reflect.Method;
import java.management.fusionreactor.ITraceLookup;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.log.LogUtils;
import java.mixins.fusionreactor.api.log.slf4j.MDCAdapter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class SLF4JPointCut extends AbstractPointCut {


  private static final Set<String> PACKAGES = PointCutUtil.makeDefaultSetOrFromProperty("fr.pointcut.slf4j.packages",
      "org/slf4j/",
      "org/apache/logging/",
      "org/apache/log4j/",
      "ch/qos/logback/",
      "org/apache/commons/"
  );

  @Override
  public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
    // `MarkerIgnoringBase` is excluded by name even though it lies under `org/slf4j/`.
    return className != null
        && !className.equals("org/slf4j/helpers/MarkerIgnoringBase")
        && PointCutUtil.startsWith(PACKAGES, className) &&
        PointCutUtil.implementsInterface(classReader, "org/slf4j/Logger", loader);
  }

  @Override
  public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
    // Names match regardless of signature; each name must have an upper-case constant in
    // `LoggingLevels`, or `valueOf` below throws and the tracking is skipped.
    return "warn".equals(name) || "error".equals(name);
  }


  @Override
  public IAdvice getAdvice(Object[] args) {
    try {
      try {
        ITraceLookup traceLookup = Management.getTraceLookup();
        if (traceLookup != null) {
          // `Class.forName` without a loader resolves through this class's own loader, unlike the
          // formatter lookup below, which uses the logger's loader.
          Class<?> mdc = Class.forName("org.slf4j.MDC");
          Method adapterGetter = mdc.getMethod("getMDCAdapter");
          Object invocationResult = adapterGetter.invoke(mdc);

          if (invocationResult instanceof MDCAdapter) {
            MDCAdapter mdcAdapter = (MDCAdapter) invocationResult;

            String traceID = traceLookup.getTraceID();
            if (traceID != null) {
              // Absent values are removed rather than left alone, so an id from an earlier trace
              // is not left in the MDC for the thread.
              mdcAdapter.put("trace_id", traceID);
            } else {
              mdcAdapter.remove("trace_id");
            }

            String spanID = traceLookup.getSpanID();
            if (spanID != null) {
              mdcAdapter.put("span_id", spanID);
            } else {
              mdcAdapter.remove("span_id");
            }

            String traceFlags = traceLookup.getTraceFlags();
            if (traceFlags != null) {
              mdcAdapter.put("trace_flags", traceFlags);
            } else {
              mdcAdapter.remove("trace_flags");
            }
          }
        }
      } catch (Throwable t) {
        // An MDC failure is logged separately and does not stop the log tracking below.
        PointCutUtil.debugLogException("Failed to inject trace information into MDC", t);
      }

      // For example, `error` becomes `ERROR`, the key later passed to `LoggingLevels.valueOf`.
      String loggingLevel = PointCutUtil.getMethodName(args).toUpperCase();
      Object[] methodArgs = (Object[]) PointCutUtil.getMethodArguments(args);
      String logMessage = null;
      boolean seenMessage = false;

      Object mFormatter = null;

      List<Object> frLogArgs = new ArrayList<Object>();//for FR log
      List<Object> logArgs = new ArrayList<Object>();  //for slf4j format

      ClassLoader classLoader = PointCutUtil.getTarget(args).getClass().getClassLoader();
      // A null (bootstrap) loader leaves `mFormatter` null, so the message is tracked unformatted.
      if (classLoader != null) {
        Class formatter = Class.forName("org.slf4j.helpers.MessageFormatter", true, classLoader);
        if (formatter != null) {
          mFormatter = formatter.newInstance();
        }
      }

      // Trace: `error("Failed {} of {}", "x", new Object[]{3})` gives `logMessage` "Failed {} of
      // {}" and `logArgs` ["x", 3]. Arguments before the first String are not treated as
      // parameters.
      for (Object arg : methodArgs) {
        //First string is the message...
        if (!seenMessage) {
          if (arg instanceof String) {
            logMessage = (String) arg;
            frLogArgs.add(logMessage);
            seenMessage = true;
          }

        } else {
          // Anything after the message should be used as a parameter for format
          // Breakup any array object..
          if (arg != null && arg.getClass().isArray()) {
            logArgs.addAll(Arrays.asList((Object[]) arg));
          } else {
            logArgs.add(arg);
          }
        }
      }

      // `params` becomes [message, Object[] of parameters], matching `arrayFormat(String,
      // Object[])`.
      if (logArgs.size() > 0) {
        Object[] oldParams = logArgs.toArray();
        logArgs.clear();
        logArgs.add(0, logMessage);
        logArgs.add(oldParams);
        Class[] paramTypes = new Class[]{String.class, Object[].class};
        Object[] params = logArgs.toArray();
        if (mFormatter != null) {
          Object tuple = Reflection.callDeclaredMethodRecursive("arrayFormat", params, mFormatter, paramTypes);
          if (tuple != null) {
            //FormattingTuple tuple
            Object formattedMessage = Reflection.callDeclaredMethodRecursive("getMessage", null, tuple, null);
            //Swap out unformatted for formatted
            frLogArgs.remove(logMessage);
            frLogArgs.add(0, formattedMessage);
          }
        }
      }

      // The first Throwable anywhere in the arguments is appended, even if it was also used as a
      // format parameter.
      Throwable ex = getThrowable(methodArgs);
      if (ex != null) {
        frLogArgs.add(ex);
      }

      // The list is empty only when there was neither a String argument nor a Throwable.
      if (frLogArgs.size() > 0) {
        SLF4JPointCut.LoggingLevels.valueOf(loggingLevel).doLog(frLogArgs.toArray());
      }

    } catch (Throwable e) {
      PointCutUtil.debugLogException(e);
    }
    // All tracking has already happened above; the returned advice is the base one.
    return super.getAdvice(args);
  }


  private Throwable getThrowable(Object[] args) {
    for (Object arg : args) {
      if (arg instanceof Throwable) {
        return (Throwable) arg;
      }
    }
    return null;
  }

  /**
   * Maps upper-cased method names to the matching `LogUtils` tracking call.
   */
  private enum LoggingLevels {

    ERROR {
      @Override
      public void doLog(Object[] args) {
        LogUtils.trackLogError(args);
      }
    }, WARN {
      @Override
      public void doLog(Object[] args) {
        LogUtils.trackLogWarn(args);
      }
    };


    public abstract void doLog(Object[] args);
  }
}
