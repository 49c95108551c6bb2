package com.valbevan.fusionreactor.agent.transformer;

import com.valbevan.fusionreactor.ext.asm.ClassWriter;

/**
 * A {@link ClassWriter} that resolves types through the class loader of the class being transformed,
 * instead of the loader of ASM itself, which cannot see the application's classes.
 * <p>
 * When frames are computed, ASM asks for the common super class of two types. The hierarchy is read
 * from the class files with {@link ClassInfo}, so no class is loaded while another one is being
 * defined. Only types that have no class file to read are looked up through the loader as classes.
 */
public class ClassLoaderAwareClassWriter extends ClassWriter {

    private final ClassLoader classLoader;

    /**
     * @param flags  the {@link ClassWriter} flags, such as {@link ClassWriter#COMPUTE_FRAMES}
     * @param loader the loader of the class being transformed, null for the bootstrap loader
     */
    public ClassLoaderAwareClassWriter(int flags, ClassLoader loader) {
        super(flags);
        this.classLoader = loader;
    }

    @Override
    protected ClassLoader getClassLoader() {
        // ASM would use the loader that loaded ASM; for the bootstrap loader the system loader is
        // used, which sees the bootstrap classes too.
        return classLoader == null ? ClassLoader.getSystemClassLoader() : classLoader;
    }

    @Override
    protected String getCommonSuperClass(String type1, String type2) {
        ClassInfo info1 = ClassInfo.loadClassInfo(type1, classLoader);
        ClassInfo info2 = ClassInfo.loadClassInfo(type2, classLoader);
        if (info1 == null || info2 == null) {
            // no class file to read, so the types are looked up as classes through the loader
            return super.getCommonSuperClass(type1, type2);
        }
        if (info1.isAssignableFrom(info2)) {
            return type1;
        }
        if (info2.isAssignableFrom(info1)) {
            return type2;
        }
        if (info1.isInterface() || info2.isInterface()) {
            return "java/lang/Object";
        }
        do {
            info1 = info1.getSuperclass();
        } while (info1 != null && !info1.isAssignableFrom(info2));
        return info1 == null ? "java/lang/Object" : info1.getName();
    }
}
