package com.valbevan.fusionreactor.plugin.decompiler.fernflower;

import com.valbevan.fusionreactor.plugin.decompiler.api.DecompilationException;
import com.valbevan.fusionreactor.plugin.decompiler.api.DecompilationResult;
import com.valbevan.fusionreactor.plugin.decompiler.api.IDecompilerImpl;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Service;
import org.jetbrains.java.decompiler.main.Fernflower;
import org.jetbrains.java.decompiler.main.extern.IBytecodeProvider;
import org.jetbrains.java.decompiler.main.extern.IFernflowerLogger;
import org.jetbrains.java.decompiler.util.InterpreterUtil;

// This marks the class a component for Felix to look for
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
// This marks the class as a service for Felix to manage
// A service can be accessed via the OSGI registry
@Service({IDecompilerImpl.class})
public class FernFlowerDecompiler implements IDecompilerImpl {

  private static final FernFlowerLogger LOGGER = new FernFlowerLogger();

  @Override
  public DecompilationResult doDecompile(String classname, String sourceCode, byte[] bytes)
      throws DecompilationException {
    return decompile(classname, bytes);
  }

  public static DecompilationResult decompile(String classname, byte[] bytes) throws DecompilationException {
    final FernFlowerResultSaver resultSaver = new FernFlowerResultSaver();
    // The saver is created per call, so results from concurrent or earlier calls never mix.
    Fernflower fernflower = new Fernflower(getByteCodeProvider(bytes), resultSaver, getOptions(), LOGGER);
    try {
      // The file is never read from disk; the path only names the source, and the bytecode
      // provider answers for it.
      fernflower.addSource(new File("/" + classname + ".class"));
      fernflower.decompileContext();
    } catch (RuntimeException e) {
      // Vineflower throws (UncheckedIOException) for bytes that are not a class file
      throw new DecompilationException("Unable to Decompile: " + classname, e);
    }
    // once the decompiler has finished check if the result saver was successful, if it was pass the result
    if (resultSaver.isSuccessful()) {
      // A successful saver supplies both the source text and its line-number mapping.
      return new DecompilationResult(resultSaver.getResult(), resultSaver.getSourceToDecompileLineNumbers());
    } else {
      throw new DecompilationException("Unable to Decompile: " + classname);
    }

  }

  private static IBytecodeProvider getByteCodeProvider(final byte[] bytes) {
    return new IBytecodeProvider() {
      @Override
      public byte[] getBytecode(String externalPath, String internalPath) throws IOException {
        // The same array is returned whatever path is asked for, so any source this engine
        // requests resolves to the caller's bytes.
        return bytes;
      }
    };
  }

  private static Map<String, Object> getOptions() {
    // A new map is built on each call through an anonymous HashMap subclass whose initializer
    // fills it.
    return new HashMap<String, Object>() {
      {
        put("rbr", "1");
        put("rsy", "0");
        put("din", "1");
        put("dc4", "1");
        put("das", "1");
        put("hes", "1");
        put("hdc", "1");
        put("dgs", "0");
        put("ner", "1");
        put("den", "1");
        put("rgn", "1");
        put("lit", "0");
        put("bto", "1");
        put("asc", "0");
        put("nns", "1");
        put("uto", "1");
        put("udv", "1");
        put("rer", "1");
        put("fdi", "1");
        put("inn", "1");
        put("lac", "0");
        put("bsm", "1");
        put("mpm", "0");
        put("ren", "0");
        // The value depends on whether the host is Windows, so output can differ between
        // platforms.
        put("nls", InterpreterUtil.IS_WINDOWS ? "0" : "1");
        put("ind", "  ");
        put("ban", "");
        put("__unit_test_mode__", "0");
        put("__dump_original_lines__", "0");
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case;
        // otherwise warnings and above are logged.
        if (Boolean.getBoolean("_FR_DEBUG")) {
          put("log", IFernflowerLogger.Severity.TRACE.name());
        } else {
          put("log", IFernflowerLogger.Severity.WARN.name());
        }
      }
    };
  }
}
