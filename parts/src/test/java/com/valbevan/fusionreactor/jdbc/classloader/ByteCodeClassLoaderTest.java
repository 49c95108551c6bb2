package com.valbevan.fusionreactor.jdbc.classloader;

import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;

import org.junit.Test;

/**
 * The loader that defines one class from the bytes of a stream, as the JDBC surrogate factory builds it.
 */
public class ByteCodeClassLoaderTest {

    @Test
    public void classIsDefinedFromAStreamThatReportsOnlyPartOfItsBytesAvailable() throws Exception {
        byte[] classFile = classFile(Held.class);
        // available() of a SequenceInputStream reports only its current part
        InputStream stream = new SequenceInputStream(new ByteArrayInputStream(classFile, 0, 10),
            new ByteArrayInputStream(classFile, 10, classFile.length - 10));

        ByteCodeClassLoader loader = new ByteCodeClassLoader(Held.class.getName(), stream, getClass().getClassLoader());

        assertSame(loader, loader.loadClass(Held.class.getName()).getClassLoader());
    }

    @Test
    public void secondLoadOfTheHeldClassGivesTheSameClass() throws Exception {
        ByteCodeClassLoader loader = new ByteCodeClassLoader(Held.class.getName(),
            new ByteArrayInputStream(classFile(Held.class)), getClass().getClassLoader());

        assertSame(loader.loadClass(Held.class.getName()), loader.loadClass(Held.class.getName()));
    }

    private static byte[] classFile(Class<?> type) throws Exception {
        try (InputStream in = type.getClassLoader().getResourceAsStream(type.getName().replace('.', '/') + ".class")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    public static class Held {
    }
}
