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
 * Loads classes from resource prefixes inside loaderParent, trying its own paths before the parent
 * loader. Names matching a delegation exclusion are never passed to the parent.
 */
public class JarPathClassLoader extends ClassLoader {

    private String[] path;
    private ClassLoader parent;
    private ClassLoader loaderParent;
    private String[] delegationExclusions;

    public JarPathClassLoader(String path, ClassLoader parent, ClassLoader loaderParent) throws IOException {
        this(new String[]{path}, parent, loaderParent);
    }

    public JarPathClassLoader(String path, ClassLoader parent, ClassLoader loaderParent, String delegationExlcusions) throws IOException {
        this(new String[]{path}, parent, loaderParent, delegationExlcusions);
    }

    public JarPathClassLoader(String[] paths, ClassLoader parent, ClassLoader loaderParent) throws IOException {
        this(paths, parent, loaderParent, null);
    }

    public JarPathClassLoader(String[] paths, ClassLoader parent, ClassLoader loaderParent, String delegationExlcusions) {
        super(parent);
        this.parent = parent;
        this.loaderParent = loaderParent;
        this.path = paths;
        this.delegationExclusions = loadDelegationExclusions(delegationExlcusions);
    }
    
    @Override
     protected URL findResource(String name)
    {
        for (int i = 0; i < this.path.length; i++){

            // A name that already starts with one of the paths is looked up as given, without
            // adding the prefix again.
            if (name != null && name.startsWith(path[i])){
                return loaderParent.getResource(name);
            }
        }

        for(int i=0;i<path.length;i++){
            // Otherwise each path is tried as a prefix in order, and the first hit wins. For
            // example, path "lib" and name "a.txt" look up "lib/a.txt".
            URL resx=loaderParent.getResource(path[i]+"/"+name);
            if(resx!=null) return resx;
        }
        return null;
    }
   
    @Override
    protected Enumeration<URL> findResources(String name) throws IOException
    {
        for (int i = 0; i < this.path.length; i++){

            if (name != null && name.startsWith(path[i])){
                return loaderParent.getResources(name);
            }

            // Paths are tried in order: getResources returns an enumeration rather than null, so
            // the first path whose enumeration has elements wins.
            Enumeration<URL> enumx= loaderParent.getResources(path[i]+"/"+name);
            if(enumx!=null && enumx.hasMoreElements()) return enumx;
        }
        
        for(int i=0;i<path.length;i++){
            Enumeration<URL> enumx= loaderParent.getResources(path[i]+"/"+name);
            if(enumx!=null) return enumx;
        }
        
        return null;
    }
    
    @Override
    public URL getResource(String name)
    {
        URL url = findResource(name);
        if (url != null)
        {
            return url;
        }
        return parent.getResource(name);
    }
    
    @Override
    public Enumeration<URL> getResources(String name) throws IOException
    {
        Enumeration<URL> resx= findResources(name);
        Enumeration<URL> resp= parent.getResources(name);
        
        // Both sources are merged keyed by URL string, so a resource seen by both is listed once.
        // The order of the result follows HashMap, not the search order.
        if(resx==null) return resp;
        if(resp==null) return resx;
        
        //merge both enumerations, dropping duplicate URLs
        Map<String,URL> map=new HashMap<>();
        while(resx.hasMoreElements()){
            URL u=resx.nextElement();
            map.put(u.toString(),u);
        }

        while(resp.hasMoreElements()){
            URL u=resp.nextElement();
            String href=u.toString();
            if(!map.containsKey(href))map.put(u.toString(),u);
        }

       // A single static method, Collections.enumeration
//    is the most concise way to turn a collection into an enum
    return  Collections.enumeration(map.values());
        
    }
    
    //add ability to find our class in the agentjars with the specified path as a prefix info jar
    @Override
    public Class<?> findClass(String findName) throws ClassNotFoundException {
        try {
            // For example, "a.b.C" becomes "a/b/C.class", which is then looked up under each path.
            String name = findName.replace('.', '/') + ".class";
            byte[] b = loadClassData(name);

            if (b == null) {
                throw new ClassNotFoundException(findName);
            }

            return defineClass(findName, b, 0, b.length);
        } catch (Exception cne) {
            throw new ClassNotFoundException(findName, cne);
        }
    }
    
    //will check for the class using the FrParentLoader loader if fails will delegate the parent classloader
    //if it can't find it it will throw a ClassNotFound exception
    @Override
    protected synchronized Class<?> loadClass(String findName, boolean resolve) throws ClassNotFoundException {
        Class<?> result = findLoadedClass(findName);
        if (result != null) {
            return result;
        }
        
        //try to load it from our path
        try {
            result = findClass(findName);
            if (result != null) {
                if (resolve) {
                    resolveClass(result);
                }

                return result;
            }
        } catch (ClassNotFoundException cnfe) {
            if (delegationExclusion(findName)) {
                throw new ClassNotFoundException(findName, cnfe); //we don't want to fallback on loading classes excluded from delegation 
            }
            //now try to load it from the classLoader
            return super.loadClass(findName, resolve);

        }
        throw new ClassNotFoundException(findName);
    }

    protected boolean delegationExclusion(String className) {
        if (delegationExclusions == null) {
            return false;
        }
        for (String start : delegationExclusions) {
            // An entry ending in "*" matches as a prefix, so "com.x.*" covers "com.x.Y". Any other
            // entry must match the whole name.
            if (start.endsWith("*") && className.startsWith(start.substring(0, start.length() - 1))) {
                return true;
            } else if (className.equals(start)) {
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

    private byte[] loadClassData(String name) throws IOException {
        for(int i=0;i<path.length;i++){
            InputStream is = loaderParent.getResourceAsStream(path[i]+"/"+name);
            if( is != null) return getBytesFromInputStream(is);
        }
        return null;
    }

    //will check for the resource using the parent classloader first, then in the jar paths
    @Override
    public InputStream getResourceAsStream(String name) {
        // try parent first.
        InputStream is = parent.getResourceAsStream(name);
        if (is != null) {
            return is;
        }
        //now our lot
        for(int i=0;i<path.length;i++){
            is = loaderParent.getResourceAsStream(path[i]+"/"+name);
            if( is != null) return is;
        }
        
        return null;
    }

    public final String[] loadDelegationExclusions(String exlusions) {
        if (exlusions == null) {
            return null;
        }
        // The list is split on commas only, so spaces around entries remain part of each entry.
        return exlusions.split(",");
    }

    public byte[] getBytesFromInputStream(InputStream is) throws IOException {
        // Get the size of the file
        long length = is.available();

        if (length > Integer.MAX_VALUE) {
            throw new IOException("Class too large");
        }

        // Create the byte array to hold the data
        byte[] bytes = new byte[(int) length];

        // Read in the bytes
        int offset = 0;
        int numRead = 0;
        // read returns -1 at end of stream, which ends the loop early.
        while (offset < bytes.length
                && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
            offset += numRead;
        }

        // Ensure all the bytes have been read in
        if (offset < bytes.length) {
            throw new IOException("Could not completely read class file ");
        }

        // available() is only an estimate, so any bytes beyond it are read until end of stream
        ByteArrayOutputStream all = new ByteArrayOutputStream(bytes.length);
        all.write(bytes, 0, offset);
        int next;
        while ((next = is.read()) >= 0) {
            all.write(next);
        }

        // Close the input stream and return bytes
        is.close();
        return all.toByteArray();
    }

}
