package com.valbevan.fusionreactor.agent.classloader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads classes child-first: a class is looked up under the configured resource path prefixes of
 * loaderParent before the parent is asked. Names listed as delegation exclusions are never passed
 * on to the parent.
 */
public class JarPathClassLoader extends ClassLoader {

	private String[] path;
	private ClassLoader parent;
	private ClassLoader loaderParent;
	private String[] delegationExclusions;
	

	/**
	 * Constructs a new instance of the JarPathClassLoader for a single path.
	 * 
	 * @param path
	 *            a resource path prefix to load classes from
	 * @param loader
	 *            parent classloader
	 * @param hostLoader
	 *            classloader used to look up resources under the path
	 * @throws IOException
	 *             declared for callers
	 */
	public JarPathClassLoader(String path, ClassLoader loader, ClassLoader hostLoader) throws IOException
	{
		this(new String[] { path }, loader, hostLoader);
	}

	/**
	 * Constructs a new instance of the JarPathClassLoader for a single path.
	 *
	 * @param path
	 *            a resource path prefix to load classes from
	 * @param loader
	 *            parent classloader
	 * @param hostLoader
	 *            classloader used to look up resources under the path
	 * @param delegationExlusions
	 *            comma separated list of class names and prefixes not to delegate
	 * @throws IOException
	 *             declared for callers
	 */
	public JarPathClassLoader(String path, ClassLoader loader, ClassLoader hostLoader, String delegationExlusions) throws IOException
	{
		this(new String[] { path }, loader, hostLoader, delegationExlusions);
	}

	/**
	 * Constructor of JarPathClassLoader
	 * 
	 * @param paths
	 *            resource path prefixes to load classes from
	 * @param loader
	 *            parent classloader
	 * @param loaderParent
	 *            classloader used to look up resources under the paths
	 * @throws IOException
	 *             declared for callers
	 */
	public JarPathClassLoader(String[] paths, ClassLoader loader, ClassLoader loaderParent) throws IOException
	{
		this(paths, loader, loaderParent, null);
	}
	
	/**
	 * Constructor of JarPathClassLoader
	 * 
	 * @param paths
	 *            resource path prefixes to load classes from
	 * @param loader
	 *            parent classloader
	 * @param loaderParent
	 *            classloader used to look up resources under the paths
	 * @param delegationExlusions
	 *            comma separated list of class names and prefixes not to delegate
	 */
	public JarPathClassLoader(String[] paths, ClassLoader loader, ClassLoader loaderParent, String delegationExlusions)
	{
		super(loader);
		this.parent = loader;
		this.loaderParent = loaderParent;
		this.path = paths;
		// Null exclusions stay null, which delegationExclusion treats as "delegate everything".
		delegationExclusions = loadDelegationExclusions(delegationExlusions);
		
	}


	@Override
	protected URL findResource(String name)
	{

		// A name that already starts with one of the prefixes is looked up as given, without a
		// second prefix being added. Only the first matching prefix is used, and its result is
		// returned even when it is null.
		for ( int i = 0; i < this.path.length; i++ ) {
			if (name != null && (name.startsWith(this.path[i])))
				return this.loaderParent.getResource(name);
		}
		
		// Otherwise the prefixes are tried in order as "prefix/name". For example, prefix "a/j2ee"
		// and name "x.txt" give "a/j2ee/x.txt". The first hit wins.
		for ( int i = 0; i < this.path.length; i++ ) {
			URL resource = this.loaderParent.getResource(this.path[i] + "/" + name);
			if ( resource != null ) {
				return resource;
			}
		}
		return null;
	}

	@Override
	protected Enumeration<URL> findResources(String name) throws IOException
	{
		// getResources on a standard ClassLoader returns an empty enumeration rather than null, so
		// empty results are skipped and the next prefix is tried.
		for ( int i = 0; i < this.path.length; i++ ) {
			if (name != null && (name.startsWith(this.path[i])))
				return this.loaderParent.getResources(name);
			
			Enumeration<URL> resources = this.loaderParent.getResources(this.path[i] + "/" + name);
			if ( resources != null && resources.hasMoreElements() ) {
				return resources;
			}
		}
		for ( int i = 0; i < this.path.length; i++ ) {
			Enumeration<URL> resources = this.loaderParent.getResources(this.path[i] + "/" + name);
			if ( resources != null && resources.hasMoreElements() ) {
				return resources;
			}
		}
		return null;
	}

	/**
	 * Find the resource - if it is somewhere on our path.
	 * If not - check the parent
	 * 
	 * @param name
	 * @return
	 */
	@Override
	public URL getResource(String name) {
		// Resource lookup is child-first, unlike getResourceAsStream, which asks the parent first.
		URL resource = findResource(name);
		if(resource!=null)
			return resource;
		return parent.getResource(name);
	}

	/**
	 * Find the reosurces from both us and the parent
	 * 
	 * @param name
	 * @return
	 */
	@Override
	public Enumeration<URL> getResources(String name) throws IOException {
		Enumeration<URL> resources = findResources(name);
		// The parent is always queried, even when findResources returned results.
		Enumeration<URL> parentResources = parent.getResources(name);
		if ( resources == null ) {
			return parentResources;
		}
		if ( parentResources == null ) {
			return resources;
		}
		// Entries are keyed by URL string, so a URL seen both here and in the parent appears once.
		// HashMap does not keep order, so the merged enumeration is unordered.
		Map<String, URL> resultResourcesMap=new HashMap<String, URL>();
		while ( resources.hasMoreElements() ) {
			URL url = resources.nextElement();
			resultResourcesMap.put(url.toString(), url);
		}
		while(parentResources.hasMoreElements()) {
			URL url = parentResources.nextElement();
			String urlKey = url.toString();
			if ( !resultResourcesMap.containsKey(urlKey) ) {
				resultResourcesMap.put(url.toString(), url);
			}
		}
		Collection<URL> collection = resultResourcesMap.values();
		return Collections.enumeration(collection);
	}
	

	@Override
	public Class<?> findClass(String className) throws ClassNotFoundException {

		try
		{
			// Turns the class name into a path, e.g. "a.b.C" becomes "a/b/C.class". That path is
			// then looked up under each prefix.
			String fileName = className.replace('.', '/') + ".class";
			byte[] classByte = loadClassData(fileName);
			if ( classByte == null ) {
				throw new ClassNotFoundException();
			}
			return defineClass(className, classByte, 0, classByte.length);
		}
		catch ( Exception e )
		{
			// Any failure, including a define error, becomes ClassNotFoundException. loadClass
			// relies on this to fall back to the parent.
			throw new ClassNotFoundException(e.getMessage());
		}
	}

	/**
	 * Synchronized so that two threads cannot define the same class twice in this loader, which
	 * would fail with a LinkageError.
	 */
	@Override
	protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		Class<?> clazz = null;

		clazz = findLoadedClass(name);
		if ( clazz != null )
			return clazz;

		try
		{
			clazz = findClass(name);
			
			if ( clazz != null ) {
				if ( resolve ) {
					resolveClass(clazz);
				}
				return clazz;
			}
		}
		catch ( ClassNotFoundException cnfe )
		{
			//If it's a JarPathClassLoader delegation exclusion, don't delegate, just throw.
			if(delegationExclusion(name))
				throw new ClassNotFoundException();
			
			// Not found on our paths - delegate to the parent
			Class result = super.loadClass(name, resolve);
			return result;
		}
		// Reached only if findClass returned null, which the shown findClass never does.
		throw new ClassNotFoundException();
	}

	/**
	 * Compare the clazz name to see if it is in the exclusion list. If it is in the exclusion
	 * list - then we will return true
	 * 
	 * 
	 * @param name The fully qualified class name.
	 * 
	 * @return true if the class is in the exclusion list, false otherwise.
	 */
	protected boolean delegationExclusion(String name) {
		if(this.delegationExclusions == null)
			return false;
		//Look through exclusions
		for(String exclusion : delegationExclusions) {
			// A trailing "*" means prefix match. For example, "com.x.*" matches "com.x.Foo".
			// Without "*" the name must match exactly.
			if(exclusion.endsWith("*") 
					&&
				name.startsWith(exclusion.substring(
					0, exclusion.length()-1))) {
					return true;
			} else if(name.equals(exclusion)) {
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Get a list of exclusions based on the package/qualified Class name to not
	 * be delegated to our parent
	 * 
	 * @return A String array of class names and prefixes to not be delegated to the
	 * parent ClassLoader.
	 */
	public String[] getDelegationExclusions() {
		return this.delegationExclusions;
	}
	
	/**
	 * Replaces the array set by the constructor. Passing null turns exclusions off.
	 */
	public void setDelegationExclusions(String[] parentExclusions) {
		this.delegationExclusions = parentExclusions;
	}
	@Override
	public Class<?> loadClass(String className) throws ClassNotFoundException {
		return loadClass(className, false);
	}

	private byte[] loadClassData(String className) throws IOException {

		for ( int i = 0; i < this.path.length; i++ ) {
			// Each prefix is joined with "/" to the class file path. The first stream found wins.
			InputStream clazz = this.loaderParent.getResourceAsStream(this.path[i] + "/" + className);
			if ( clazz != null ) {
				return getBytesFromInputStream(clazz);
			}
		}
		return null;
	}

	@Override
	public InputStream getResourceAsStream(String name)
	{
		// Unlike getResource, this method asks the parent before our own paths.
		InputStream resource = parent.getResourceAsStream(name);
		if(resource!=null)
			return resource;
		for ( int i = 0; i < this.path.length; i++ ) {
			
			resource = this.loaderParent.getResourceAsStream(this.path[i] + "/" + name);
			if ( resource != null )
				return resource;
		}
		return null;
	}

	/**
	 * Splits the comma separated list of class names and packages that must not
	 * be delegated to the parent classloader.
	 * 
	 * @param exlusions
	 *            Comma separated list of clazz names and packages.
	 * 
	 * @return String[] or null if null is passed.
	 */
	public final String[] loadDelegationExclusions(String exlusions) {
		if(exlusions == null) {
			return null;
		}
		
		// Items are not trimmed, so "a, b" yields " b", which will never match a class name.
		return exlusions.split(",");
	}
	
	public byte[] getBytesFromInputStream(InputStream inStream) throws IOException
	{
		// The buffer size comes from available(). That is only an estimate, so any bytes beyond
		// it are read afterwards until end of stream.
		long streamLength = inStream.available();

		if ( streamLength > Integer.MAX_VALUE ) {
			// File is too large
			throw new IOException("Class too large");
		}

		byte bytes[] = new byte[(int) streamLength];

		// Read in the bytes
		int offset = 0;
		int numRead = 0;
		// Loops because a single read may return fewer bytes than requested. It stops at end of
		// stream (-1) or when the buffer is full.
		while ( (offset < bytes.length) && ((numRead = inStream.read(bytes, offset, bytes.length - offset)) >= 0) ) {
			offset += numRead;
		}

		// Ensure all the bytes have been read in
		if ( offset < bytes.length ) {
			throw new IOException("Could not completely read class file ");
		}
		ByteArrayOutputStream all = new ByteArrayOutputStream(bytes.length);
		all.write(bytes, 0, offset);
		int next;
		while ( (next = inStream.read()) >= 0 ) {
			all.write(next);
		}
		// The stream is closed only on success. If an IOException is thrown above, it is left
		// open.
		inStream.close();

		return all.toByteArray();
	}

}
