package com.valbevan.fusionreactor.agent.pointcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.impl.Transit;
import com.valbevan.fusionreactor.agent.advice.factory.AdviceFactory;
import com.valbevan.fusionreactor.agent.transformer.PointCutTransformer;
import com.valbevan.fusionreactor.agent.transformer.mixin.MixinTransformer2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.net.URL;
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
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            // the agent's classes are a folder here, not the agent jar: the agent then looks for its jar in the
            // -javaagent option, finds none, and runs without a jar path
            Process child = new ProcessBuilder(java, "-Xbootclasspath/a:" + boot, "-Dfr.useinput.args.jarpath=true", "-cp", System.getProperty("java.class.path"),
                "org.junit.runner.JUnitCore", tests.getName()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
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
