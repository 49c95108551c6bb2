package com.valbevan.fusionreactor.agent.pointcuts.frameworks.fw1;

import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.ClassWriter;
import com.valbevan.fusionreactor.ext.asm.Type;
import com.valbevan.fusionreactor.ext.asm.commons.ClassRemapper;
import com.valbevan.fusionreactor.ext.asm.commons.SimpleRemapper;

import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;

/**
 * A class ColdFusion (not served) would compile from CFML, e.g. cfone2ecfc&lt;hash&gt;$funcDOCONTROLLER of the default
 * package: a test class of the same shape renamed to the ColdFusion name and passed through the agent's transformer,
 * as the agent sees the class ColdFusion defines.
 */
public final class CompiledCfmlClass {

    private CompiledCfmlClass() {
    }

    public static Class<?> define(final String name, Class<?> shape, final ClassFileTransformer transformer) throws Exception {
        String source = Type.getInternalName(shape);
        ClassReader reader;
        try (InputStream in = shape.getClassLoader().getResourceAsStream(source + ".class")) {
            reader = new ClassReader(in);
        }
        ClassWriter writer = new ClassWriter(0);
        reader.accept(new ClassRemapper(writer, new SimpleRemapper(source, name)), 0);
        final byte[] bytes = writer.toByteArray();
        ClassLoader loader = new ClassLoader(shape.getClassLoader()) {
            @Override
            protected Class<?> findClass(String className) throws ClassNotFoundException {
                if (!className.equals(name)) {
                    return super.findClass(className);
                }
                try {
                    byte[] woven = transformer.transform(this, name, null, null, bytes);
                    byte[] defined = woven != null ? woven : bytes;
                    return defineClass(name, defined, 0, defined.length);
                } catch (Exception e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        };
        return loader.loadClass(name);
    }
}
