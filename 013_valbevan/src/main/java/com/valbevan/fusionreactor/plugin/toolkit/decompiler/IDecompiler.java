package com.valbevan.fusionreactor.plugin.toolkit.decompiler;

import com.valbevan.fusionreactor.plugin.decompiler.api.DecompilationException;
import com.valbevan.fusionreactor.plugin.decompiler.api.DecompilationResult;

/**
 * Decompiles loaded classes back to Java source, an OSGi service of the core. The decompiling
 * itself is done by the decompiler bundle (an
 * {@link com.valbevan.fusionreactor.plugin.decompiler.api.IDecompilerImpl} service); this service
 * finds the class files to give it.
 */
public interface IDecompiler {

    /**
     * @return true if a decompiler is there to do the work.
     */
    public boolean isAvailable();

    /**
     * @return true if the class file of the class can be found (not for arrays, primitive types or
     * classes generated at run time).
     */
    public boolean canDecompile(Class<?> clazz);

    /**
     * Decompiles the whole class.
     *
     * @return the source text, and which line of it each original source line became
     */
    public DecompilationResult decompile(Class<?> clazz) throws DecompilationException;

    /**
     * Decompiles the class and keeps only the lines of the named method (of the first one, if it
     * is overloaded). The line numbers of the result count from the first line kept.
     *
     * @throws DecompilationException also if the method is not found in the source
     */
    public DecompilationResult decompileMethodToLines(Class<?> clazz, String methodName) throws DecompilationException;

    /**
     * Decompiles the class and keeps only a window of lines around the line that the given
     * original source line became (or around the line of that number, if the class has no line
     * numbers). The line numbers of the result count from the first line kept.
     *
     * @param sourceLine the line number in the original source
     * @param size       the number of lines to keep
     */
    public DecompilationResult decompileWindow(Class<?> clazz, int sourceLine, int size) throws DecompilationException;
}
