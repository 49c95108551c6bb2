package com.valbevan.fusionreactor.agent.classloader;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Joins two class loaders that do not know each other, typically a web application's loader and the
 * agent loader, so that code loaded below this bridge sees the classes of both. The bootstrap classes
 * come first, as with any loader; then the primary loader is asked, then the secondary one. The bridge
 * defines no classes itself.
 */
public class BridgeClassLoader extends ClassLoader {

    private final ClassLoader primary;
    private final ClassLoader secondary;

    /**
     * @param primary   the loader asked first, for example the web application's loader
     * @param secondary the loader asked when the primary one cannot find a class or resource
     */
    public BridgeClassLoader(ClassLoader primary, ClassLoader secondary) {
        // no parent but the bootstrap loader, so every other lookup goes through findClass
        super(null);
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        if (primary != null) {
            try {
                return primary.loadClass(name);
            } catch (ClassNotFoundException e) {
                // try the secondary loader
            }
        }
        if (secondary != null) {
            return secondary.loadClass(name);
        }
        throw new ClassNotFoundException(name);
    }

    @Override
    protected URL findResource(String name) {
        URL url = primary == null ? null : primary.getResource(name);
        if (url == null && secondary != null) {
            url = secondary.getResource(name);
        }
        return url;
    }

    @Override
    protected Enumeration<URL> findResources(String name) throws IOException {
        List<URL> urls = new ArrayList<URL>();
        Set<String> seen = new HashSet<String>();
        for (ClassLoader loader : new ClassLoader[]{primary, secondary}) {
            if (loader == null) {
                continue;
            }
            for (URL url : Collections.list(loader.getResources(name))) {
                // both loaders may share a parent, so a resource is listed only once; the text form
                // is compared, since URL.equals may resolve host names
                if (seen.add(url.toExternalForm())) {
                    urls.add(url);
                }
            }
        }
        return Collections.enumeration(urls);
    }
}
