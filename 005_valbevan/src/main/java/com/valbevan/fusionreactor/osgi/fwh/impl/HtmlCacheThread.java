/*
 * Builds an in-memory tree of HTML resources from a set of jar entry names and publishes it into a
 * shared registry under "html_cache". run() starts a fresh ConcurrentHashMap, keeps the entries
 * under the html resource prefix, creates one nested map per directory segment after the first
 * two, and stores each file's bytes under its file name in the innermost map. The class does not
 * extend Thread, so the work happens on whichever thread calls run().
 */
package com.valbevan.fusionreactor.osgi.fwh.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class HtmlCacheThread {


    private final ClassLoader classLoader;
    private Map<String, Object> registry;
    private ConcurrentHashMap<String, Object> cache;
    private Set<String> jarContents;

    public HtmlCacheThread(ClassLoader classLoader, Set<String> jarContents, Map<String, Object> registry) {
        this.classLoader = classLoader;
        this.jarContents = jarContents;
        this.registry = registry;
    }

    public void run() {
        cache = new ConcurrentHashMap<>();

        try {

            for (String entry : getResources("com.valbevan.fusionreactor.resources/html/")) {
                String[] split = entry.split("/");

                if (entry.endsWith("/")) {
                    // we need to make the directory

                    if (split.length > 2) {
                        buildDirectoryMap(split.length, split);
                    }
                } else {

                    // Index 0 is the package prefix and index 1 is "html". For
                    // "com.valbevan.fusionreactor.resources/html/a/b.css", the split length is 4,
                    // the directory is "a" and the file is "b.css".
                    if (split.length > 2) {

                        // we must make directory to put the file in... then do it
                        Map<String, Object> dir = buildDirectoryMap(split.length - 1, split);

                        // read file
                        InputStream entryInputStream = classLoader.getResourceAsStream(entry);
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        int line;
                        while ((line = entryInputStream.read()) != -1) {
                            bos.write(line);
                        }
                        bos.flush();
                        byte[] bytes = bos.toByteArray();

                        // The key is the text after the last slash, so for "prefix/html/a/b.css"
                        // the bytes of "b.css" go into the map stored under "a".
                        dir.put(entry.substring(entry.lastIndexOf("/") + 1), bytes);
                        bos.close();
                    }
                }
            }

        } catch (IOException e) {
            // An IOException ends the loop early, but the partly built cache is still published
            // below.
            e.printStackTrace();
        }

        // The registry entry only appears once run() finishes, and each call replaces it with a
        // new tree.
        registry.put("html_cache", cache);
    }

    private Set<String> getResources(String path) {
        Set<String> result = new HashSet<>();

        for (String resource : jarContents) {
            // This is a plain prefix match on the full entry name; entries ending in "/" are
            // dropped, so only file entries are returned.
            if (resource.startsWith(path) && !resource.endsWith("/")) {
                result.add(resource);
            }
        }

        return result;
    }

    /**
     * Walks or creates nested maps for split[2] up to split[length - 1]; file entries pass
     * split.length - 1 so the file name is not made a directory, e.g. "prefix/html/a/b/c.css"
     * gives length 4 and the path cache, "a", "b".
     */
    private Map<String, Object> buildDirectoryMap(int length, String[] split) {
        Map<String, Object> dir = cache;
        for (int i = 2; i < length; i++) {
            String s = split[i];
            Map<String, Object> dirMap = (Map<String, Object>) dir.get(s);
            if (dirMap == null) {
                dirMap = new ConcurrentHashMap<>();
            }
            // The put runs even when the map already exists; when length is 2 the loop never runs
            // and cache itself is returned.
            dir.put(s, dirMap);
            dir = dirMap;
        }
        return dir;
    }


}
