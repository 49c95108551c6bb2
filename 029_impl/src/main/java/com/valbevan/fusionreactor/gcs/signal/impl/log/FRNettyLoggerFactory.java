/*
 * Bridges Netty's internal logging onto an OSGi LogService. Netty asks the factory for a logger
 * per name, and each logger prefixes the text with that name and a colon, fills `{}` placeholders
 * with Netty's MessageFormatter, and hands the result to the one LogService given to the factory
 * at a matching level. Trace output is discarded, and the debug, info and warn enabled checks
 * follow a system property. Error is reported as always enabled.
 */
package com.valbevan.fusionreactor.gcs.signal.impl.log;

import io.netty.util.internal.logging.AbstractInternalLogger;
import io.netty.util.internal.logging.FormattingTuple;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;
import io.netty.util.internal.logging.MessageFormatter;

import org.osgi.service.log.LogService;

public class FRNettyLoggerFactory extends InternalLoggerFactory {

  /**
   * Boolean.getBoolean is true only when the system property "_FR_DEBUG" equals "true", ignoring
   * case. It is read once, when this factory is built, so changing the property later has no
   * effect on its loggers.
   */
  private final boolean DEBUG = Boolean.getBoolean("_FR_DEBUG");
  private final LogService log;

  public FRNettyLoggerFactory(LogService log) {this.log = log;}

  @Override
  protected InternalLogger newInstance(String name) {
    // Every logger made here shares this factory's LogService and DEBUG value, since the logger
    // class is a non-static inner class.
    return new FRNettyLogger(name);
  }

  /**
   * The isXxxEnabled methods only report a level's state. The debug, info and warn methods below
   * send to the LogService whether or not their check returns true, so the checks matter only to
   * callers that test them first.
   */
  public class FRNettyLogger extends AbstractInternalLogger {

    public FRNettyLogger(String name) {
      super(name);
    }

    @Override
    public boolean isTraceEnabled() {
      // Trace is never enabled, and every trace overload below has an empty body, so trace
      // messages and their throwables are dropped.
      return false;
    }

    @Override
    public void trace(String msg) {

    }

    @Override
    public void trace(String format, Object arg) {

    }

    @Override
    public void trace(String format, Object argA, Object argB) {

    }

    @Override
    public void trace(String format, Object... arguments) {

    }

    @Override
    public void trace(String msg, Throwable t) {

    }

    @Override
    public boolean isDebugEnabled() {
      return DEBUG;
    }

    @Override
    public void debug(String msg) {
      // The message is passed through unchanged, so any `{}` in it stays literal.
      log.log(LogService.LOG_DEBUG,
              name() + ":" + msg);
    }

    @Override
    public void debug(String format, Object arg) {
      // Anything thrown while formatting or logging is caught and ignored, so a failing argument's
      // toString or LogService never reaches Netty's caller; that message is simply lost.
      try {
        // For example, the format "bound to {}" with argument 8080 gives "bound to 8080", which is
        // logged as "<name>:bound to 8080".
        FormattingTuple ft = MessageFormatter.format(format, arg);
        log.log(LogService.LOG_DEBUG,
                name() + ":" + ft.getMessage());


      } catch (Throwable e) {
      }
    }

    @Override
    public void debug(String format, Object argA, Object argB) {
      try {
        FormattingTuple ft = MessageFormatter.format(format, argA, argB);
        log.log(LogService.LOG_DEBUG,
                name() + ":" + ft.getMessage());

      } catch (Throwable e) {
      }
    }

    @Override
    public void debug(String format, Object... arguments) {
      try {
        // arrayFormat takes the whole varargs array, so any number of placeholders can be filled
        // in order.
        FormattingTuple ft = MessageFormatter.arrayFormat(format, arguments);
        log.log(LogService.LOG_DEBUG,
                name() + ":" + ft.getMessage());

      } catch (Throwable e) {
      }
    }

    @Override
    public void debug(String msg, Throwable t) {
      // The throwable goes to the LogService as its own argument rather than being folded into the
      // text.
      log.log(LogService.LOG_DEBUG,
              name() + ":" + msg, t);

    }

    @Override
    public boolean isInfoEnabled() {
      // Info shares the debug flag, so without "_FR_DEBUG" this reports info as disabled.
      return DEBUG;
    }

    @Override
    public void info(String msg) {
      log.log(LogService.LOG_INFO,
              name() + ":" + msg);

    }

    @Override
    public void info(String format, Object arg) {
      try {
        FormattingTuple ft = MessageFormatter.format(format, arg);
        log.log(LogService.LOG_INFO,
                name() + ":" + ft.getMessage());


      } catch (Throwable e) {
      }
    }

    @Override
    public void info(String format, Object argA, Object argB) {
      try {
        FormattingTuple ft = MessageFormatter.format(format, argA, argB);
        log.log(LogService.LOG_INFO,
                name() + ":" + ft.getMessage());


      } catch (Throwable e) {
      }
    }

    @Override
    public void info(String format, Object... arguments) {
      try {
        FormattingTuple ft = MessageFormatter.arrayFormat(format, arguments);
        log.log(LogService.LOG_INFO,
                name() + ":" + ft.getMessage());


      } catch (Throwable e) {
      }
    }

    @Override
    public void info(String msg, Throwable t) {
      log.log(LogService.LOG_INFO,
              name() + ":" + msg, t);
    }

    @Override
    public boolean isWarnEnabled() {
      return DEBUG;
    }

    @Override
    public void warn(String msg) {
      log.log(LogService.LOG_WARNING,
              name() + ":" + msg);

    }

    @Override
    public void warn(String format, Object arg) {
      try {
        FormattingTuple ft = MessageFormatter.format(format, arg);
        // Unlike the debug and info overloads, warn and error pass ft.getThrowable() on, the
        // Throwable that MessageFormatter takes from the arguments, or null when there is none.
        log.log(LogService.LOG_WARNING,
                name() + ":" + ft.getMessage(), ft.getThrowable());


      } catch (Throwable e) {
      }
    }

    @Override
    public void warn(String format, Object... arguments) {
      try {
        FormattingTuple ft = MessageFormatter.arrayFormat(format, arguments);
        log.log(LogService.LOG_WARNING,
                name() + ":" + ft.getMessage(), ft.getThrowable());


      } catch (Throwable e) {
      }
    }

    @Override
    public void warn(String format, Object argA, Object argB) {
      try {
        FormattingTuple ft = MessageFormatter.format(format, argA, argB);
        log.log(LogService.LOG_WARNING,
                name() + ":" + ft.getMessage(), ft.getThrowable());


      } catch (Throwable e) {
      }
    }

    @Override
    public void warn(String msg, Throwable t) {
      log.log(LogService.LOG_WARNING,
              name() + ":" + msg, t);
    }

    @Override
    public boolean isErrorEnabled() {
      // Errors stay enabled whatever the property says.
      return true;
    }

    @Override
    public void error(String msg) {
      log.log(LogService.LOG_ERROR,
              name() + ":" + msg);
    }

    @Override
    public void error(String format, Object arg) {
      try {
        FormattingTuple ft = MessageFormatter.format(format, arg);
        log.log(LogService.LOG_ERROR,
                name() + ":" + ft.getMessage(), ft.getThrowable());


      } catch (Throwable e) {
      }
    }

    @Override
    public void error(String format, Object argA, Object argB) {
      try {
        FormattingTuple ft = MessageFormatter.format(format, argA, argB);
        log.log(LogService.LOG_ERROR,
                name() + ":" + ft.getMessage(), ft.getThrowable());


      } catch (Throwable e) {
      }
    }

    @Override
    public void error(String format, Object... arguments) {
      try {
        FormattingTuple ft = MessageFormatter.arrayFormat(format, arguments);
        log.log(LogService.LOG_ERROR,
                name() + ":" + ft.getMessage(), ft.getThrowable());


      } catch (Throwable e) {
      }
    }

    @Override
    public void error(String msg, Throwable t) {
      log.log(LogService.LOG_ERROR,
              name() + ":" + msg, t);
    }
  }
}
