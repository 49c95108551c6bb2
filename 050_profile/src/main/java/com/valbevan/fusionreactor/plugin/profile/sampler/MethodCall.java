package com.valbevan.fusionreactor.plugin.profile.sampler;

/**
 * A representation of a method call.
 */
public class MethodCall {
    private final String classname;
    private final String methodName;
    private final String sourceFile;
    private final boolean isNative;
    /**
     * -1 means no line number has been recorded yet.
     */
    private int lineNumber = -1;

    /**
     * Create a new MethodCall.
     *
     * @param classname  the class name for this call
     * @param methodName the method name for this call
     * @param sourceFile the name of the file for this method
     * @param isNative   flag that states if this call is native
     */
    public MethodCall(final String classname, final String methodName, final String sourceFile, final boolean isNative) {
        this.classname = classname;
        this.methodName = methodName;
        this.sourceFile = sourceFile;
        this.isNative = isNative;
    }

    /**
     * Get the class name for this method.
     *
     * @return the class name
     */
    public String getClassname() {
        return classname;
    }

    /**
     * Get the method name.
     *
     * @return the method name
     */
    public String getMethodName() {
        return methodName;
    }

    /**
     * Get the name of the file.
     *
     * @return the file name.
     */
    public String getSourceFile() {
        return sourceFile;
    }

    /**
     * Get the line number.
     *
     * @return the line number
     */
    public int getLineNumber() {
        return lineNumber;
    }

    /**
     * Update the line number.
     *
     * @param lineNo the line of the method call
     */
    public void updateLineNumber(final int lineNo) {
        // Keeps the smallest positive line number seen; zero and negative values are ignored. For
        // example, updates of 42, then 17, then 30 leave 17.
        if (lineNumber == -1 && lineNo > 0) {
            lineNumber = lineNo;
        } else if (lineNo > 0 && lineNo < lineNumber) {
            lineNumber = lineNo;
        }
    }

    /**
     * Check if this method is native
     *
     * @return {@code true} if it is.
     */
    public boolean isNative() {
        return isNative;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof MethodCall) {
            final MethodCall other = (MethodCall) obj;
            // Identity is class name plus method name only, so calls from different lines or
            // source files count as the same method.
            return other.classname.equals(classname) && other.methodName.equals(methodName);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes only the fields equals compares, keeping equal calls in the same bucket.
        int hash = 7;
        hash = 23 * hash + (classname != null ? classname.hashCode() : 0);
        hash = 23 * hash + (methodName != null ? methodName.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        return classname + "." + methodName;
    }
}
