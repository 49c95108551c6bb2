package com.valbevan.fusionreactor.plugin.jvmti;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Runs a test class's main method in a child JVM set up as the README says for the JVMTI
 * stand-in: {@code -javaagent} on a jar of the stand-in's frjvmti classes (built here from the
 * class path, with its Premain-Class manifest) and a jdwp agent listening on loopback port 0. The
 * child reports with lines "JOB key value"; everything else it prints is kept for failure messages.
 */
public final class JvmtiChildJvm {

    private final Map<String, String> results = new LinkedHashMap<String, String>();
    private final StringBuilder output = new StringBuilder();

    private JvmtiChildJvm() {
    }

    /**
     * Starts the child, waits at most timeoutSeconds for it to end (it is killed after that) and
     * returns what it reported.
     */
    public static JvmtiChildJvm run(Class<?> mainClass, long timeoutSeconds, String... args) throws Exception {
        File work = Files.createTempDirectory("frjvmti-child").toFile();
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-javaagent:" + agentJar(work).getPath());
        command.add("-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=127.0.0.1:0");
        // the variables of this project's classes go into thread snapshots (the default filter skips com.valbevan.)
        command.add("-Dfr.jvmti.es.package.filter=java.,javax.,sun.");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(mainClass.getName());
        command.add(work.getPath());
        for (String arg : args) {
            command.add(arg);
        }
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        final Process process = builder.start();
        final JvmtiChildJvm child = new JvmtiChildJvm();
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                child.read(process.getInputStream());
            }
        }, "child-output");
        reader.setDaemon(true);
        reader.start();
        try {
            if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                child.output.append("[child killed after ").append(timeoutSeconds).append(" s]\n");
            }
        } finally {
            process.destroyForcibly();
            process.waitFor(10, TimeUnit.SECONDS);
            reader.join(10000);
            delete(work);
        }
        return child;
    }

    /** The value the child reported under the key, or null. */
    public synchronized String get(String key) {
        return results.get(key);
    }

    /** Everything the child printed, for assertion messages. */
    public synchronized String output() {
        return output.toString();
    }

    private void read(InputStream in) {
        try {
            BufferedReader lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = lines.readLine()) != null) {
                synchronized (this) {
                    output.append(line).append('\n');
                    if (line.startsWith("JOB ")) {
                        int space = line.indexOf(' ', 4);
                        results.put(line.substring(4, space < 0 ? line.length() : space),
                                space < 0 ? "" : line.substring(space + 1));
                    }
                }
            }
        } catch (IOException e) {
            // the child ended
        }
    }

    /**
     * Reports one result from the child.
     */
    public static void report(String key, Object value) {
        System.out.println("JOB " + key + " " + value);
        System.out.flush();
    }

    /**
     * A jar of the stand-in's frjvmti classes, wherever the class path holds them (a class folder
     * or the stubs jar), with the manifest its agent class asks for.
     */
    private static File agentJar(File dir) throws IOException, URISyntaxException {
        Class<?> agent;
        try {
            agent = Class.forName("frjvmti.FrJvmtiAgent", false, JvmtiChildJvm.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("the JVMTI stand-in (stubs, frjvmti) is not on the class path", e);
        }
        File source = new File(agent.getProtectionDomain().getCodeSource().getLocation().toURI());
        Manifest manifest = new Manifest();
        Attributes main = manifest.getMainAttributes();
        main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        main.putValue("Premain-Class", "frjvmti.FrJvmtiAgent");
        main.putValue("Agent-Class", "frjvmti.FrJvmtiAgent");
        main.putValue("Can-Redefine-Classes", "true");
        main.putValue("Can-Retransform-Classes", "true");
        main.putValue("Can-Set-Native-Method-Prefix", "true");
        File jar = new File(dir, "frjvmti.jar");
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
        try {
            if (source.isDirectory()) {
                File[] classes = new File(source, "frjvmti").listFiles();
                for (File file : classes == null ? new File[0] : classes) {
                    out.putNextEntry(new JarEntry("frjvmti/" + file.getName()));
                    out.write(Files.readAllBytes(file.toPath()));
                    out.closeEntry();
                }
            } else {
                JarFile stubs = new JarFile(source);
                try {
                    for (Enumeration<JarEntry> entries = stubs.entries(); entries.hasMoreElements(); ) {
                        JarEntry entry = entries.nextElement();
                        if (entry.getName().startsWith("frjvmti/") && !entry.isDirectory()) {
                            out.putNextEntry(new JarEntry(entry.getName()));
                            InputStream in = stubs.getInputStream(entry);
                            try {
                                byte[] buffer = new byte[8192];
                                int n;
                                while ((n = in.read(buffer)) > 0) {
                                    out.write(buffer, 0, n);
                                }
                            } finally {
                                in.close();
                            }
                            out.closeEntry();
                        }
                    }
                } finally {
                    stubs.close();
                }
            }
        } finally {
            out.close();
        }
        return jar;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
