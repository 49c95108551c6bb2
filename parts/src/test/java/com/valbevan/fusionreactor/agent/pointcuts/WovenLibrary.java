package com.valbevan.fusionreactor.agent.pointcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import com.sun.net.httpserver.HttpServer;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.impl.Transit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.factory.AdviceFactory;
import com.valbevan.fusionreactor.agent.transformer.PointCutTransformer;
import com.valbevan.fusionreactor.agent.transformer.mixin.MixinTransformer2;
import com.valbevan.fusionreactor.plugin.logtracker.ILogTrackerListener;
import com.valbevan.fusionreactor.plugin.logtracker.LogTrackerImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Runs a library the way the agent instruments it. The woven code and the pointcuts reach the agent through the
 * management and mixin API (java.management.fusionreactor, java.mixins.fusionreactor), which only the bootstrap
 * loader may define and the agent appends to the boot class path; so the tests run in a child JVM that gets those
 * classes with -Xbootclasspath/a, and load the library through a loader that passes each class through the agent's
 * transformers before defining it.
 */
public final class WovenLibrary {

    private WovenLibrary() {
    }

    /**
     * Runs the JUnit class in a child JVM with the agent's management and mixin API on the boot class path.
     */
    public static void runWithAgentApi(Class<?> tests) throws Exception {
        URL api = ClassLoader.getSystemResource("java/management/fusionreactor/Management.class");
        assertNotNull(api);
        assertEquals("the parts' classes are a folder", "file", api.getProtocol());
        Path classes = Paths.get(api.toURI()).getParent().getParent().getParent().getParent();
        Path work = Files.createTempDirectory("fr-boot");
        Path boot = work.resolve("classes");
        Path log = work.resolve("child.log");
        try {
            copyAgentApi(classes, boot);
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            // the agent's classes are a folder here, not the agent jar: the agent then looks for its jar in the
            // -javaagent option, finds none, and runs without a jar path
            // the child finds the isolated jars where the build copied them, as this JVM does
            String isolated = "-Disolated.jars.dir=" + System.getProperty("isolated.jars.dir", "");
            Process child = new ProcessBuilder(java, "-Xbootclasspath/a:" + boot, "-Dfr.useinput.args.jarpath=true", isolated, "-cp",
                System.getProperty("java.class.path"), "org.junit.runner.JUnitCore", tests.getName()).redirectErrorStream(true)
                .redirectOutput(log.toFile()).start();
            if (!child.waitFor(90, TimeUnit.SECONDS)) {
                child.destroyForcibly().waitFor();
                fail("the child JVM did not end: " + new String(Files.readAllBytes(log), "UTF-8"));
            }
            assertEquals(new String(Files.readAllBytes(log), "UTF-8"), 0, child.exitValue());
        } finally {
            try (Stream<Path> files = Files.walk(work)) {
                for (Path file : (Iterable<Path>) files.sorted(Collections.reverseOrder())::iterator) {
                    Files.delete(file);
                }
            }
        }
    }

    /**
     * A library jar kept off the test class path (another version than the one there, or one that would disturb other
     * tests), by its path in the local Maven repository; where the build has copied such jars to isolated.jars.dir,
     * the one of the same file name there.
     */
    public static File isolatedJar(String repositoryPath) {
        if (!System.getProperty("isolated.jars.dir", "").isEmpty()) {
            // the build copies them there
            return new File(System.getProperty("isolated.jars.dir"), repositoryPath.substring(repositoryPath.lastIndexOf('/') + 1));
        }
        String repository = System.getProperty("maven.repo.local", System.getProperty("user.home") + "/.m2/repository");
        return new File(repository, repositoryPath);
    }

    /**
     * Skips the test unless each of the isolated jars (by their paths in the local Maven repository) is there.
     */
    public static void assumeIsolatedJars(String... repositoryPaths) {
        for (String jar : repositoryPaths) {
            assumeTrue(jar + " is in the local Maven repository", isolatedJar(jar).isFile());
        }
    }

    /**
     * The URLs of the isolated jars, by their paths in the local Maven repository.
     */
    public static URL[] isolatedJars(String... repositoryPaths) throws MalformedURLException {
        URL[] jars = new URL[repositoryPaths.length];
        for (int i = 0; i < jars.length; i++) {
            jars[i] = isolatedJar(repositoryPaths[i]).toURI().toURL();
        }
        return jars;
    }

    /**
     * A loader of the jars that finds a resource in them before its parent does (the library's own service files and
     * properties, not those of the version on the test class path); classes it leaves to its parent first as usual.
     */
    public static URLClassLoader ownResourcesFirst(URL[] jars, ClassLoader parent) {
        return new URLClassLoader(jars, parent) {
            @Override
            public URL getResource(String name) {
                URL own = findResource(name);
                return own != null ? own : super.getResource(name);
            }
        };
    }

    /**
     * Copies the agent's management and mixin API (java/mixins, java/management) from the parts' classes folder to the
     * folder the child JVM gets with -Xbootclasspath/a.
     */
    public static void copyAgentApi(Path classes, Path boot) throws IOException {
        for (String tree : new String[] {"java/mixins", "java/management"}) {
            try (Stream<Path> files = Files.walk(classes.resolve(tree))) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Path target = boot.resolve(classes.relativize(file).toString());
                    if (Files.isDirectory(file)) {
                        Files.createDirectories(target);
                    } else {
                        Files.copy(file, target);
                    }
                }
            }
        }
    }

    /**
     * Hands the woven code the agent, as premain does, with a fresh transaction registry.
     */
    public static void installAgent() {
        AgentImplementationHook.setTransit(new Transit());
        Management.setFusionReactorAgent(new AdviceFactory(null));
    }

    public static void uninstallAgent() {
        Management.setFusionReactorAgent(null);
        AgentImplementationHook.setTransit(null);
    }

    /**
     * Hands the woven code the agent's log tracker, as premain does, with a listener that adds each line the tracker
     * is given ("LEVEL [arguments]") to the list returned; Management.setLogTracker(null) takes it away.
     */
    public static List<String> installLogTracker() {
        final List<String> tracked = new ArrayList<String>();
        LogTrackerImpl logTracker = new LogTrackerImpl();
        logTracker.addListener(new ILogTrackerListener() {
            public void log(LEVEL level, Object... args) {
                tracked.add(level + " " + Arrays.asList(args));
            }
        });
        Management.setLogTracker(logTracker);
        return tracked;
    }

    /**
     * The agent's pointcut transformer with default agent properties, holding the pointcuts its constructor registers.
     */
    public static PointCutTransformer pointCutTransformer() {
        return new PointCutTransformer(new Properties());
    }

    /**
     * The agent's pointcut transformer with the given agent properties (e.g. a pointcut's class name set to true to
     * turn on one that is off by default).
     */
    public static PointCutTransformer pointCutTransformer(Properties agentProperties) {
        return new PointCutTransformer(agentProperties);
    }

    /**
     * The agent's mixin transformer holding the given mixin classes, each made from its ClassMatcher and its class
     * file as MixinTransformer2's default constructor makes the ones of the management jar (which needs the agent
     * jar's folder).
     */
    public static ClassFileTransformer mixinTransformer(Class<?>... mixinClasses) throws Exception {
        Class<?> mixin = Class.forName("com.valbevan.fusionreactor.agent.transformer.mixin.Mixin");
        Class<?> source = Class.forName("com.valbevan.fusionreactor.agent.transformer.mixin.Mixin$IStreamSource");
        Constructor<?> newMixin = mixin.getDeclaredConstructor(Set.class, source, Class.class, Set.class, Set.class, Set.class);
        newMixin.setAccessible(true);
        List<Object> mixins = new ArrayList<Object>();
        for (final Class<?> mixinClass : mixinClasses) {
            ClassMatcher matcher = mixinClass.getAnnotation(ClassMatcher.class);
            Object classFile = Proxy.newProxyInstance(WovenLibrary.class.getClassLoader(), new Class<?>[] {source},
                (proxy, method, args) -> ClassLoader.getSystemResourceAsStream(mixinClass.getName().replace('.', '/') + ".class"));
            mixins.add(newMixin.newInstance(set(matcher.packageRestraint()), classFile, mixinClass, set(matcher.value()),
                set(matcher.clazzExcludes()), set(matcher.implementz())));
        }
        Constructor<MixinTransformer2> newTransformer = MixinTransformer2.class.getDeclaredConstructor(List.class, Collection.class);
        newTransformer.setAccessible(true);
        return newTransformer.newInstance(mixins, Collections.<String>emptySet());
    }

    /**
     * A started HTTP server on a loopback port that answers each request to the path with the status and the body
     * (stop it with stop(0)).
     */
    public static HttpServer loopbackServer(String path, int status, String body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    /**
     * The application's HTTP call (a class with a constructor taking the URL), loaded through a WeavingLoader that
     * passes the library's classes (and the call's) through the mixin transformer and the pointcut transformer.
     */
    @SuppressWarnings("unchecked")
    public static Callable<Integer> wovenCall(Class<? extends Callable<Integer>> call, String url, ClassFileTransformer mixins,
                                              String libraryPrefix) throws Exception {
        ClassLoader loader = new WeavingLoader(call.getClassLoader(), new ClassFileTransformer[] {mixins, pointCutTransformer()},
            libraryPrefix, call.getName());
        return (Callable<Integer>) loader.loadClass(call.getName()).getConstructor(String.class).newInstance(url);
    }

    /**
     * The one finished child of the flavour that a GET of the URL with the query left in the request, checked to hang
     * under the request.
     */
    public static BaseTransaction assertOneGetChild(BaseTransaction request, String flavour, String url, String query)
        throws Exception {
        List<BaseTransaction> calls = request.getChildren(flavour);
        assertEquals("one " + flavour + " sub-transaction", 1, calls.size());
        BaseTransaction call = calls.get(0);
        assertSame(request, call.getParent());
        assertTrue(call.isFinished());
        assertEquals("GET", call.getSubFlavour());
        assertEquals(url, call.getDescription());
        assertEquals(query, call.getProperty("QueryString"));
        return call;
    }

    private static Set<String> set(String[] values) {
        return Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(values)));
    }

    /**
     * A loader that defines itself every class whose name starts with one of the prefixes, from the bytes the
     * transformers give back (the original bytes where none transforms it), and leaves every other class to its
     * parent.
     */
    public static class WeavingLoader extends ClassLoader {
        private final ClassFileTransformer[] transformers;
        private final String[] prefixes;

        public WeavingLoader(ClassLoader parent, ClassFileTransformer[] transformers, String... prefixes) {
            super(parent);
            this.transformers = transformers;
            this.prefixes = prefixes;
        }

        @Override
        protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            Class<?> loaded = findLoadedClass(name);
            if (loaded != null) {
                return loaded;
            }
            for (String prefix : prefixes) {
                if (name.startsWith(prefix)) {
                    String internalName = name.replace('.', '/');
                    byte[] bytes = bytes(internalName);
                    try {
                        for (ClassFileTransformer transformer : transformers) {
                            byte[] transformed = transformer.transform(this, internalName, null, null, bytes);
                            bytes = transformed != null ? transformed : bytes;
                        }
                    } catch (Exception e) {
                        throw new ClassNotFoundException(name, e);
                    }
                    return defineClass(name, bytes, 0, bytes.length);
                }
            }
            return super.loadClass(name, resolve);
        }

        private byte[] bytes(String internalName) throws ClassNotFoundException {
            try (InputStream in = getParent().getResourceAsStream(internalName + ".class")) {
                if (in == null) {
                    throw new ClassNotFoundException(internalName);
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } catch (IOException e) {
                throw new ClassNotFoundException(internalName, e);
            }
        }
    }
}
