/*
 * Loads classes and resources from entries that live under path prefixes inside a second loader,
 * loaderParent, by joining each prefix and the requested name with "/". Class loading looks here
 * first: loadClass calls findClass, which gets bytes through loadClassData from the first prefix
 * that yields a stream and defines the class in this loader; only on failure does it fall back to
 * the normal parent, unless the name matches a delegation exclusion. getResource prefers the
 * prefixed lookup and getResources merges prefixed and parent results by URL string, but
 * getResourceAsStream asks the parent first. The parent is passed to the superclass and also kept
 * in its own field for the resource methods.
 */
package com.valbevan.fusionreactor.agent.classloader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Class loader that loads classes and resources found under path prefixes of the loader parent
 *
 */
public class JarPathClassLoader extends ClassLoader {
    /**
     * Prefixes are tried in array order, so when several hold the same entry the earliest one
     * wins.
     */
    private String[] path;
    private ClassLoader parent;
    /**
     * When null, no prefixed lookup happens: classes come only from the parent, and the find
     * methods return null.
     */
    private ClassLoader loaderParent;
    /**
     * Null means every class not found locally may be delegated to the parent.
     */
    private String[] delegationExclusions = null;

    public JarPathClassLoader(String path, ClassLoader parent, ClassLoader loaderParent) throws IOException {
        this(new String[]{path}, parent, loaderParent);
    }

    public JarPathClassLoader(String path, ClassLoader parent, ClassLoader loaderParent,
                              String delegationExlcusions) throws IOException {
        this(new String[]{path}, parent, loaderParent, delegationExlcusions);
    }

    public JarPathClassLoader(String[] paths, ClassLoader parent, ClassLoader loaderParent) throws IOException {
        this(paths, parent, loaderParent, null);
    }

    public JarPathClassLoader(String[] paths, ClassLoader parent, ClassLoader loaderParent,
                              String delegationExlcusions) {
        super(parent);
        this.parent = parent;
        this.loaderParent = loaderParent;
        this.path = paths;
        // The comma-separated string is split as is, without trimming, so "a.b.*,c.D" gives two
        // entries and "a.b.*, c.D" gives " c.D".
        this.delegationExclusions = loadDelegationExclusions(delegationExlcusions);
    }

    @Override
    protected URL findResource(String name) {
        // A name that already starts with a prefix is resolved unchanged. The test is a plain
        // string prefix, so prefix "lib" also matches "libs/x".
        if (this.loaderParent != null) {
            for (int i = 0; i < path.length; i++) {
                if (name != null && name.startsWith(path[i])) {
                    return this.loaderParent.getResource(name);
                }
            }
            for (int i = 0; i < path.length; i++) {
                URL resource = this.loaderParent.getResource(path[i] + "/" + name);
                if (resource != null) {
                    return resource;
                }
            }
        }
        return null;
    }

    @Override
    protected Enumeration<URL> findResources(String name) throws IOException {
        // Returns null rather than an empty enumeration when nothing matches; getResources treats
        // null as "only the parent's results".
        if (this.loaderParent != null) {
            for (int i = 0; i < path.length; i++) {
                if (name != null && name.startsWith(path[i])) {
                    return this.loaderParent.getResources(name);
                }
                // Empty enumerations are skipped, so the first prefix with a match decides.
                Enumeration<URL> resources = this.loaderParent.getResources(path[i] + "/" + name);
                if (resources != null && resources.hasMoreElements()) {
                    return resources;
                }
            }
            for (int i = 0; i < path.length; i++) {
                Enumeration<URL> resources = this.loaderParent.getResources(path[i] + "/" + name);
                if (resources != null && resources.hasMoreElements()) {
                    return resources;
                }
            }
        }
        return null;
    }

    @Override
    public URL getResource(String name) {
        URL resource = findResource(name);
        if (resource != null) {
            return resource;
        }
        return this.parent.getResource(name);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        Enumeration<URL> resources = findResources(name);
        Enumeration<URL> parentResources = this.parent.getResources(name);
        if (resources == null) {
            return parentResources;
        } else if (parentResources == null) {
            return resources;
        } else {
            // Keyed by URL string, so a URL found both here and in the parent appears once. A
            // HashMap is used, so the merged result has no fixed order.
            Map<String, URL> resultResourcesMap = new HashMap<String, URL>();
            while (resources.hasMoreElements()) {
                URL url = (URL) resources.nextElement();
                resultResourcesMap.put(url.toString(), url);
            }
            while (parentResources.hasMoreElements()) {
                URL url = (URL) parentResources.nextElement();
                String urlKey = url.toString();
                if (!resultResourcesMap.containsKey(urlKey)) {
                    resultResourcesMap.put(url.toString(), url);
                }
            }
            return Collections.enumeration(resultResourcesMap.values());
        }
    }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {

        try {
            byte[] b = loadClassData(name.replace('.', '/') + ".class");
            if (b == null) {
                throw new ClassNotFoundException(name);
            }
            return defineClass(name, b, 0, b.length);
        } catch (Exception e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    @Override
    protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // A class this loader already defined is returned without reading its bytes again.
        Class<?> c = findLoadedClass(name);
        if (c != null) {
            return c;
        }
        // Child-first: the prefixed lookup runs before the parent is asked, so a class present in
        // both comes from loaderParent's prefixed entry.
        try {
            c = findClass(name);
            if (c != null) {
                if (resolve) {
                    resolveClass(c);
                }
                return c;
            }
        } catch (ClassNotFoundException cnfe) {
            // An excluded name that is not found locally fails here instead of being loaded by the
            // parent.
            if (!delegationExclusion(name)) {
                return super.loadClass(name, resolve);
            } else {
                throw new ClassNotFoundException(name, cnfe);
            }
        }
        // Only reached if findClass returns null, which the findClass shown here does not do.
        throw new ClassNotFoundException(name);
    }

    protected boolean delegationExclusion(String name) {
        if (this.delegationExclusions == null) {
            return false;
        }
        for (String exclusion : delegationExclusions) {
            // A trailing "*" makes the entry a prefix match, so "com.x.*" covers "com.x.Foo" and
            // "com.x.sub.Bar"; other entries must equal the class name exactly.
            if ((exclusion.endsWith("*")) && (name.startsWith(exclusion.substring(0, exclusion.length() - 1)))) {
                return true;
            }
            if (name.equals(exclusion)) {
                return true;
            }
        }
        return false;
    }

    public String[] getDelegationExclusions() {
        return delegationExclusions;
    }

    public void setDelegationExclusions(String[] delegationExclusions) {
        this.delegationExclusions = delegationExclusions;
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        return loadClass(name, false);
    }

    /**
     * Takes a resource path such as "a/b/C.class"; the first prefix whose stream is non-null
     * supplies the bytes.
     */
    private byte[] loadClassData(String name) throws IOException {
        if (this.loaderParent != null) {
            for (int i = 0; i < path.length; i++) {
                InputStream clazz = this.loaderParent.getResourceAsStream(path[i] + "/" + name);
                if (clazz != null) {
                    return getBytesFromInputStream(clazz);
                }
            }
        }
        return null;
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        // Unlike getResource, the parent is asked first here, so a resource present in both places
        // comes from the parent.
        InputStream resource = this.parent.getResourceAsStream(name);
        if (resource != null) {
            return resource;
        }
        if (this.loaderParent != null) {
            for (int i = 0; i < path.length; i++) {
                resource = this.loaderParent.getResourceAsStream(path[i] + "/" + name);
                if (resource != null) {
                    return resource;
                }
            }
        }
        return null;
    }

    public final String[] loadDelegationExclusions(String exlusions) {
        if (exlusions == null) {
            return null;
        }
        return exlusions.split(",");
    }

    public byte[] getBytesFromInputStream(InputStream inStream) throws IOException {
        // The buffer is sized from available(), which is only an estimate, so any bytes beyond it
        // are read afterwards until end of stream.
        long streamLength = inStream.available();
        if (streamLength > 2147483647L) {
            throw new IOException("Class too large");
        }
        byte[] bytes = new byte[(int) streamLength];

        int offset = 0;
        int numRead = 0;
        // Reads until the buffer is full or the stream ends; a read of 0 bytes keeps the loop
        // going without advancing.
        while ((offset < bytes.length) && ((numRead = inStream.read(bytes, offset, bytes.length - offset)) >= 0)) {
            offset += numRead;
        }
        // The stream ended before the number of bytes that available() reported had arrived.
        if (offset < bytes.length) {
            throw new IOException("Could not completely read class file ");
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream(bytes.length);
        all.write(bytes, 0, offset);
        int next;
        while ((next = inStream.read()) >= 0) {
            all.write(next);
        }
        // The stream is closed after a successful read, so callers must not reuse it.
        inStream.close();
        return all.toByteArray();
    }
}
