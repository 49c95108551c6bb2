package com.valbevan.fusionreactor.agent.classloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The loader that the framework host manager builds over several class trees inside the agent jar: a resource is
 * found under whichever of its paths holds it.
 */
public class JarPathClassLoaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void resourcesUnderALaterPathAreEnumerated() throws Exception {
        new File(folder.getRoot(), "first").mkdirs();
        File second = new File(folder.getRoot(), "second/META-INF/services");
        second.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(second, "org.osgi.framework.launch.FrameworkFactory"));
        out.write("org.apache.felix.framework.FrameworkFactory\n".getBytes("US-ASCII"));
        out.close();
        ClassLoader none = new URLClassLoader(new URL[0], null);
        ClassLoader agentJar = new URLClassLoader(new URL[] {folder.getRoot().toURI().toURL()}, null);

        JarPathClassLoader loader = new JarPathClassLoader(new String[] {"first", "second"}, none, agentJar);
        Enumeration<URL> found = loader.getResources("META-INF/services/org.osgi.framework.launch.FrameworkFactory");

        assertTrue("found under the second path", found.hasMoreElements());
        assertTrue(found.nextElement().getPath().endsWith("/second/META-INF/services/org.osgi.framework.launch.FrameworkFactory"));
        assertEquals(false, found.hasMoreElements());
    }
}
