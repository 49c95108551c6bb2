package com.valbevan.fusionreactor.agent.transformer;

import com.valbevan.fusionreactor.ext.asm.ClassReader;

/**
 * A {@link ClassReader} that decodes the class header (access flags, name, super class and
 * interfaces) only once. The transformers ask every mixin and pointcut whether it matches the class
 * being loaded, and each of them reads the header again, which a plain reader decodes from the
 * constant pool on every call.
 */
public class CachingClassReader extends ClassReader {

    private int access = -1;
    private String className;
    private String superName;
    private boolean superNameRead;
    private String[] interfaces;

    public CachingClassReader(byte[] classFile) {
        super(classFile);
    }

    @Override
    public int getAccess() {
        if (access == -1) {
            access = super.getAccess();
        }
        return access;
    }

    @Override
    public String getClassName() {
        if (className == null) {
            className = super.getClassName();
        }
        return className;
    }

    /**
     * java/lang/Object has no super class, so null is a cached answer too.
     */
    @Override
    public String getSuperName() {
        if (!superNameRead) {
            superName = super.getSuperName();
            superNameRead = true;
        }
        return superName;
    }

    /**
     * Returns a copy, so a caller changing the array does not change the answer for the next one.
     */
    @Override
    public String[] getInterfaces() {
        if (interfaces == null) {
            interfaces = super.getInterfaces();
        }
        return interfaces.clone();
    }
}
