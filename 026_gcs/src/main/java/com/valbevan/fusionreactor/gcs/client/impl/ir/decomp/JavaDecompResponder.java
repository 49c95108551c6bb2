package com.valbevan.fusionreactor.gcs.client.impl.ir.decomp;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.gcs.client.impl.ClientComponent;
import com.valbevan.fusionreactor.gcs.signal.api.ex.ImmediateCommandExcecutionException;
import com.valbevan.fusionreactor.gcs.signal.api.messages.NakError;
import com.valbevan.fusionreactor.gcs.signal.api.responders.IImmediateCommandResponder;
import com.valbevan.fusionreactor.osgi.fwh.IInstrumentationProvider;
import com.valbevan.fusionreactor.plugin.decompiler.api.DecompilationException;
import com.valbevan.fusionreactor.plugin.decompiler.api.DecompilationResult;
import com.valbevan.fusionreactor.plugin.toolkit.decompiler.IDecompiler;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiLookup;
import com.valbevan.fusionreactor.toolkit.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.log.LogService;

/**
 * Immediate Response Responder that allows decompilation of a class.
 */
@Component(
        immediate = true,
        policy = ConfigurationPolicy.IGNORE
)
@Service
@Property(name = "CommandProperty", value = JavaDecompResponder.COMMAND)
public class JavaDecompResponder implements IImmediateCommandResponder {
  /** The command for this responder */
  public static final String COMMAND = "java_decomp";

  /** The configuration */
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  public IConfiguration configuration;

  /** The log */
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private LogService log;

  /** The instrumentation */
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  public IInstrumentationProvider instrumentationProvider;

  /** The decompiler */
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  public IDecompiler decompiler;

  /**
   * This reference is optional and dynamic, so it may be null or swapped while a request is
   * running; volatile lets each respond call see the current binding.
   */
  @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
  public volatile IJvmtiLookup debugLookup;

  @Override
  public Map<String, Object> respond(String command, Map<String, Object> detail)
          throws ImmediateCommandExcecutionException {
    // A separate counter is kept for each responder class, because the counter name includes the
    // runtime class name.
    ClientComponent.metrics.counter("IR Responder - " + getClass().getName()).inc();

    // Determine if the decompiler is available
    if (!canDecompile()) {
      // Availability is checked before permission, so a server that fails both checks gets one
      // combined message; all three cases use code 1202.
      if (!allowedToDecompile()) {
        throw createException(1202L, "Decompilation requires Java 7 or higher on the local server and decompilation is not enabled.\nYou must use a Java 7 JVM or higher and enable decompilation in FusionReactor locally.");
      }
      throw createException(1202L, "Decompilation requires Java 7 or higher on the local server.");
    } else if (!allowedToDecompile()) {
      throw createException(1202L, "Decompilation is not enabled.\nYou must enable decompilation in FusionReactor locally.");
    }

    // Create detail
    Map<String, Object> response = new LinkedHashMap<String, Object>();

    // All four inputs are optional at this point; the checks below decide which combinations are
    // allowed.
    String fileName = null;
    String packageName = null;
    String methodName = null;
    String lineNumber = null;

    // Each field that is present is copied into the response, so the caller can match the reply to
    // its request; LinkedHashMap keeps the order fn, pkn, mn, ln. A value that is not a String
    // throws ClassCastException here, outside the try below.
    if (detail.containsKey(IJDRShortNames.FILE_NAME)) {
      fileName = (String) detail.get(IJDRShortNames.FILE_NAME);
      response.put(IJDRShortNames.FILE_NAME, fileName);
    }
    if (detail.containsKey(IJDRShortNames.PACKAGE_NAME)) {
      packageName = (String) detail.get(IJDRShortNames.PACKAGE_NAME);
      response.put(IJDRShortNames.PACKAGE_NAME, packageName);
    }
    if (detail.containsKey(IJDRShortNames.METHOD_NAME)) {
      methodName = (String) detail.get(IJDRShortNames.METHOD_NAME);
      response.put(IJDRShortNames.METHOD_NAME, methodName);
    }
    if (detail.containsKey(IJDRShortNames.LINE_NUMBER)) {
      lineNumber = (String) detail.get(IJDRShortNames.LINE_NUMBER);
      response.put(IJDRShortNames.LINE_NUMBER, lineNumber);
    }

    // The package name must be the fully qualified class name, because getClassFromName compares
    // it with Class.getName().
    if (packageName == null) {
      throw createException(1001L,
              "This command at least requires a package name.");
    }

    // A method name and a line number cannot be combined. With neither one set, the whole class is
    // returned.
    if ((lineNumber != null) && (methodName != null)) {
      throw createException(1001L,
              "You can only specify a line number or method name.");
    }

    DecompilationResult result = null;
    String file = null;
    // The result is null when no loaded class has this name; no check follows, and the catch-all
    // below reports later failures as code 1203.
    Class<?> clazz = getClassFromName(packageName);
    try {
      if (fileName != null) {
        File f = new File(fileName);
        // A file that is missing or is a directory is skipped without any log message; only a read
        // error is logged, and processing carries on.
        if (f.exists() && f.isFile()) {
          try {
            file = FileUtils.readFile(f);
          } catch (IOException ioe) {
            log.log(LogService.LOG_WARNING, "Could not load " + f.getAbsolutePath(), ioe);
          }
        }

        // The lookup is tried only when a file name was given and the local read produced nothing.
        if (debugLookup != null && file == null) {
          file = debugLookup.loadFile(clazz.getName(), fileName);
        }
      }
      if (file == null) {
        if (methodName != null) {
          result = decompiler.decompileMethodToLines(clazz, methodName);
        } else if (lineNumber != null) {
          // Integer.parseInt runs here, so input such as "12a" throws NumberFormatException, which
          // becomes code 1201 below.
          result = decompiler.decompileWindow(clazz, Integer.parseInt(lineNumber), 21);
        } else {
          result = decompiler.decompile(clazz);
        }
      }
    } catch (NumberFormatException ne) {
      throw createException(1201L,
              "Line number: " + lineNumber + " is not valid. Integer values are only accepted.");
    } catch (DecompilationException de) {
      throw createException(1202L, "An exception occurred during decompilation of this class.", de.getMessage());
    } catch (Exception e) {
      // Any exception apart from the two caught above becomes 1203. The class name is added only
      // when the class lookup succeeded, so a null class gives "The class for this request...".
      String className = (clazz != null) ? clazz.getName() + " " : "";
      throw createException(1203L,
              "The class " + className + "for this request could not be found.");
    }

    if (file != null) {
      // File text is sent as a list of lines. split drops trailing empty strings, so "a\nb\n"
      // becomes [a, b]; a "\r\n" file keeps "\r" at the end of each line. No line-number mapping
      // is sent for file text.
      response.put(IJDRShortNames.DECOMPILED_CODE, Arrays.asList(file.split("\n")));
    } else {
      response.put(IJDRShortNames.DECOMPILED_CODE, Arrays.asList(result.getText().split("\n")));
      response.put(IJDRShortNames.DECOMPILED_LINE_NUMBERS, result.getDecompiledToSourceLineNumbers());
    }

    return response;
  }

  private ImmediateCommandExcecutionException createException(long errorCode, String msg, String longMsg) {
    NakError nak = new NakError(errorCode,
            "ICE",
            msg,
            longMsg);
    return new ImmediateCommandExcecutionException(nak);
  }

  private ImmediateCommandExcecutionException createException(long errorCode, String msg) {
    NakError nak = new NakError(errorCode,
            msg);
    return new ImmediateCommandExcecutionException(nak);
  }

  private Boolean canDecompile() {
    if (decompiler != null && !decompiler.isAvailable()) {
      log.log(LogService.LOG_INFO, "[Decompiler] This feature is unavailable.");
      return false;
    }

    return true;
  }

  /**
   * Finds whether decompilation has been enabled, either by system property or
   * in the plugin configuration.
   *
   * @return Whether or not decompilation is allowed
   */
  protected Boolean allowedToDecompile() {
    // the system property overrides the plugin configuration.
    String decompilerProperty = System.getProperty("fr.gcs.client.decompile");
    // Boolean.valueOf returns true only for "true" in any letter case, so "yes" or "1" disables
    // the feature.
    if (decompilerProperty != null) {
      Boolean allowedToDecompile = Boolean.valueOf(decompilerProperty).booleanValue();
      if (!allowedToDecompile) {
        log.log(LogService.LOG_INFO, "[Decompiler] This feature is disabled with '-Dfr.gcs.client.decompile=false', "
                + "please change this to true and try again.");
      }
      return allowedToDecompile;
    } else {
      // The configuration key is used only when the system property is not set at all.
      Boolean allowedToDecompile = configuration.getBooleanValue("fr.gcs.client.decompile");
      if (!allowedToDecompile) {
        log.log(LogService.LOG_INFO, "[Decompiler] This feature is disabled in the plugin configuration. "
                + "Please enable and try again.");
      }
      return allowedToDecompile;
    }
  }

  /**
   * Find if the client is running on Java 7 or higher.
   *
   * @return Java 7 or higher
   */
  private boolean isJava7OrHigher() {
    String version = System.getProperty("java.version");
    if (version.startsWith("1.5") || version.startsWith("1.6")) {
      return false;
    }

    return true;
  }

  /**
   * Every loaded class is scanned in a linear search, and the first exact match is returned. If
   * several class loaders have loaded classes with the same name, the one that comes first in the
   * array is returned. Null means no match.
   */
  protected Class<?> getClassFromName(String name) throws IllegalArgumentException {
    if (name == null) {
      throw new IllegalArgumentException("Canonical name cannot be null");
    }

    Class<?>[] allClasses = instrumentationProvider.getInstrumentation().getAllLoadedClasses();
    for (Class<?> clazz : allClasses) {
      if (name.equals(clazz.getName())) {
        return clazz;
      }
    }
    return null;
  }

  /**
   * Binds the configuration service.
   *
   * @param configuration
   */
  protected void bindConfiguration(IConfiguration configuration) {
    this.configuration = configuration;
  }

  /**
   * Unbinds the configuration service.
   *
   * @param configuration
   */
  protected void unbindConfiguration(IConfiguration configuration) {
    // Unbind clears the field only if it still holds the instance being removed, so an unbind that
    // arrives after a rebind does not clear the new service.
    if (this.configuration == configuration) {
      this.configuration = null;
    }
  }

  /**
   * Binds the log service.
   *
   * @param log
   */
  protected void bindLog(LogService log) {
    this.log = log;
  }

  /**
   * Unbinds the log service.
   *
   * @param service
   */
  protected void unbindLog(LogService service) {
    if (log == service) {
      this.log = null;
    }
  }

  /**
   * Binds the instrumentation service.
   *
   * @param instrumentationProvider
   */
  protected void bindInstrumentationProvider(IInstrumentationProvider instrumentationProvider) {
    this.instrumentationProvider = instrumentationProvider;
  }

  /**
   * Unbinds the instrumentation service.
   *
   * @param provider
   */
  protected void unbindInstrumentationProvider(IInstrumentationProvider provider) {
    if (this.instrumentationProvider == provider) {
      this.instrumentationProvider = null;
    }
  }

  /**
   * Binds the decompiler service.
   *
   * @param decompiler
   */
  protected void bindDecompiler(IDecompiler decompiler) {
    this.decompiler = decompiler;
  }

  /**
   * Unbinds the decompiler service.
   *
   * @param decompiler
   */
  protected void unbindDecompiler(IDecompiler decompiler) {
    if (this.decompiler == decompiler) {
      this.decompiler = null;
    }
  }

  protected void bindDebugLookup(IJvmtiLookup debugLookup) {
    this.debugLookup = debugLookup;
  }

  protected void unbindDebugLookup(IJvmtiLookup lookup) {
    // The same identity check protects the dynamic lookup. After the field is cleared, respond
    // skips the lookup step.
    if (this.debugLookup == lookup) {
      this.debugLookup = null;
    }
  }
}
