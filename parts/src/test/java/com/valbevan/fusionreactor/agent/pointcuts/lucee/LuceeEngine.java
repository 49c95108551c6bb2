package com.valbevan.fusionreactor.agent.pointcuts.lucee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.valbevan.fusionreactor.agent.pointcuts.WovenLibrary;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.ServletFramework;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.eclipse.jetty.server.handler.ContextHandler;

/**
 * Runs the real Lucee engine (org.lucee:lucee, the loader with its core and OSGi bundles) as a servlet engine, woven
 * by the agent's pointcut transformer. Lucee defines its core classes in its own OSGi framework and its compiled CFML
 * in its own loaders, which a weaving loader cannot reach; so the child JVM gets an Instrumentation (a -javaagent jar
 * whose Premain-Class is this class) and the agent's transformer is added to it for the classes of Lucee and of the
 * CFML Lucee compiles, as the agent adds it for every class. Lucee's jar goes first on the child's class path, since
 * it carries its own Felix, older than the one the parts compile against.
 */
public final class LuceeEngine {
    private static volatile Instrumentation instrumentation;

    private LuceeEngine() {
    }

    public static void premain(String args, Instrumentation inst) {
        instrumentation = inst;
    }

    /**
     * Runs the JUnit class in a child JVM with the agent's management and mixin API on the boot class path and an
     * Instrumentation.
     */
    public static void runInAgentJvm(Class<?> tests) throws Exception {
        URL api = ClassLoader.getSystemResource("java/management/fusionreactor/Management.class");
        assertNotNull(api);
        Path classes = Paths.get(api.toURI()).getParent().getParent().getParent().getParent();
        URL lucee = Class.forName("lucee.loader.servlet.CFMLServlet", false, LuceeEngine.class.getClassLoader())
            .getProtectionDomain().getCodeSource().getLocation();
        Path work = Files.createTempDirectory("fr-lucee");
        Path boot = work.resolve("classes");
        Path agentJar = work.resolve("agent.jar");
        Path log = work.resolve("child.log");
        try {
            WovenLibrary.copyAgentApi(classes, boot);
            Manifest manifest = new Manifest();
            manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
            manifest.getMainAttributes().putValue("Premain-Class", LuceeEngine.class.getName());
            new JarOutputStream(new FileOutputStream(agentJar.toFile()), manifest).close();
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            Process child = new ProcessBuilder(java, "-Xbootclasspath/a:" + boot, "-javaagent:" + agentJar,
                "-Dfr.useinput.args.jarpath=true", "-Dlucee.enable.bundle.download=false", "-Dlucee.extensions.install=false",
                "-cp", Paths.get(lucee.toURI()) + File.pathSeparator + System.getProperty("java.class.path"),
                "org.junit.runner.JUnitCore", tests.getName()).directory(work.toFile()).redirectErrorStream(true)
                .redirectOutput(log.toFile()).start();
            if (!child.waitFor(150, TimeUnit.SECONDS)) {
                child.destroyForcibly().waitFor();
                fail("the child JVM did not end: " + new String(Files.readAllBytes(log), "UTF-8"));
            }
            assertEquals(new String(Files.readAllBytes(log), "UTF-8"), 0, child.exitValue());
        } finally {
            delete(work);
        }
    }

    /**
     * Hands the agent's transformers every class of Lucee (lucee.*) and every class Lucee compiles from CFML (defined
     * by a loader of Lucee's).
     */
    public static void weave(final ClassFileTransformer... transformers) {
        assertNotNull("runs in the child JVM", instrumentation);
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes)
                throws IllegalClassFormatException {
                if (className == null || !(className.startsWith("lucee/") || loader != null && loader.getClass().getName().startsWith("lucee."))) {
                    return null;
                }
                byte[] woven = bytes;
                for (ClassFileTransformer transformer : transformers) {
                    byte[] transformed = transformer.transform(loader, className, redefined, domain, woven);
                    woven = transformed != null ? transformed : woven;
                }
                return woven == bytes ? null : woven;
            }
        });
    }

    /**
     * Lucee's CFMLServlet for the *.cfm pages of the web root, in a Jetty container; Lucee's server and web contexts
     * go in the given folder.
     */
    public static ServletFramework serve(Path webRoot, Path luceeDirectory) throws Exception {
        final Servlet cfml = (Servlet) Class.forName("lucee.loader.servlet.CFMLServlet").newInstance();
        final String root = webRoot.toString();
        final String server = luceeDirectory.resolve("server").toString();
        final String web = luceeDirectory.resolve("web").toString();
        Servlet engine = new Servlet() {
            @Override
            public void init(final ServletConfig config) throws ServletException {
                ((ContextHandler.Context) config.getServletContext()).getContextHandler().setResourceBase(root);
                cfml.init(new ServletConfig() {
                    @Override
                    public String getServletName() {
                        return config.getServletName();
                    }

                    @Override
                    public ServletContext getServletContext() {
                        return config.getServletContext();
                    }

                    @Override
                    public String getInitParameter(String name) {
                        return "lucee-server-directory".equals(name) ? server : "lucee-web-directory".equals(name) ? web : config.getInitParameter(name);
                    }

                    @Override
                    public Enumeration<String> getInitParameterNames() {
                        return Collections.enumeration(Arrays.asList("lucee-server-directory", "lucee-web-directory"));
                    }
                });
            }

            @Override
            public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
                cfml.service(request, response);
            }

            @Override
            public ServletConfig getServletConfig() {
                return cfml.getServletConfig();
            }

            @Override
            public String getServletInfo() {
                return cfml.getServletInfo();
            }

            @Override
            public void destroy() {
                cfml.destroy();
            }
        };
        return new ServletFramework(LuceeEngine.class.getClassLoader(), engine, "*.cfm");
    }

    /**
     * Writes a file below the folder.
     */
    public static void write(Path folder, String path, String text) throws IOException {
        Path file = folder.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes("UTF-8"));
    }

    public static void delete(Path folder) throws IOException {
        try (Stream<Path> files = Files.walk(folder)) {
            for (Path file : (Iterable<Path>) files.sorted(Collections.reverseOrder())::iterator) {
                Files.delete(file);
            }
        }
    }
}
