/*
 * Loads classes and resources from path prefixes inside another class loader, loaderParent. For
 * example, prefix "lib/a" makes class com.x.Y be read from "lib/a/com/x/Y.class". Classes are
 * tried child-first: findClass defines them from those bytes, and only if that fails does loading
 * delegate to the parent, unless the name is a delegation exclusion. getResource and getResources
 * try the prefixes before the parent, while getResourceAsStream asks the parent first.
 */
package com.valbevan.fusionreactor.agent.classloader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class JarPathClassLoader extends ClassLoader {

	/**
	 * Prefixes are joined to names with "/", so they carry no trailing slash.
	 */
	private String[] path;
	private ClassLoader parent;
	/**
	 * The source of bytes for prefixed lookups, separate from the delegation parent.
	 */
	private ClassLoader loaderParent;
	/**
	 * Entries ending in "*" match by prefix, others by exact class name.
	 */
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

	public JarPathClassLoader(String[] paths, ClassLoader _parent, ClassLoader loaderParent, String delegationExlcusions) {
		super(_parent);
		this.parent = _parent;
		this.loaderParent = loaderParent;

		this.path = paths;
		this.delegationExclusions = loadDelegationExclusions(delegationExlcusions);
	}

	@Override
	protected URL findResource(String name) {
		// first check the full name
		for (int i = 0; i < path.length; i++) {
			// A name that already starts with a prefix is looked up unchanged, for example
			// "lib/a/x.properties" with prefix "lib/a".
			if (name != null && name.startsWith(path[i])) {
				return loaderParent.getResource(name);
			}
		}

		// check relative. again odd but this works
		for (int i = 0; i < path.length; i++) {
			// Otherwise the first prefix under which loaderParent finds the name wins.
			URL resource = loaderParent.getResource(path[i] + "/" + name);
			if (resource != null) {
				return resource;
			}
		}
		return null;
	}

	@Override
	protected Enumeration<URL> findResources(String name) throws IOException {
		for (int i = 0; i < path.length; i++) {
			if (name != null && name.startsWith(path[i])) {
				return loaderParent.getResources(name);
			}

			// A standard ClassLoader returns an empty enumeration rather than null, so empty
			// results are skipped and the next prefix is tried.
			final Enumeration<URL> resources = loaderParent.getResources(path[i] + "/" + name);
			if (resources != null && resources.hasMoreElements()) {
				return resources;
			}
		}

		for (int i = 0; i < path.length; i++) {
			final Enumeration<URL> resources = loaderParent.getResources(path[i] + "/" + name);
			if (resources != null && resources.hasMoreElements()) {
				return resources;
			}
		}
		// Returns null rather than an empty enumeration; getResources treats null as no local
		// results.
		return null;
	}

	@Override
	public URL getResource(String name) {
		final URL resource = findResource(name);
		if (resource != null) {
			return resource;
		}

		return this.parent.getResource(name);
	}

	@Override
	public Enumeration<URL> getResources(String name) throws IOException {
		final Enumeration<URL> resources = findResources(name);
		final Enumeration<URL> parentResources = parent.getResources(name);

		if (resources == null)
			return parentResources;
		if (parentResources == null)
			return resources;

		// Merging by URL string drops duplicates, and the HashMap does not keep the order of
		// either source.
		final Map<String, URL> resultResourcesMap = new HashMap<String, URL>();
		while (resources.hasMoreElements()) {
			final URL url = resources.nextElement();
			resultResourcesMap.put(url.toString(), url);
		}
		while (parentResources.hasMoreElements()) {
			final URL url = parentResources.nextElement();
			final String urlKey = url.toString();
			if (!resultResourcesMap.containsKey(urlKey))
				resultResourcesMap.put(url.toString(), url);
		}
		return Collections.enumeration(resultResourcesMap.values());
	}

	@Override
	public Class<?> findClass(String name) throws ClassNotFoundException {
		try {
			// Maps a binary name to a path, for example "com.x.Y$Z" becomes "com/x/Y$Z.class".
			final byte[] b = loadClassData(name.replace('.', '/') + ".class");
			if (b == null)
				throw new ClassNotFoundException();
			return defineClass(name, b, 0, b.length);
		} catch (Exception e) {
			// Any Exception, including no bytes being found, is rethrown with the class name.
			throw new ClassNotFoundException(name, e);
		}
	}

	@Override
	protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		// Returns a class this loader already defined, since defining the same name twice in one
		// loader fails.
		Class<?> clazz = findLoadedClass(name);
		if (clazz != null)
			return clazz;
		try {
			clazz = findClass(name);
			if (clazz != null) {
				if (resolve)
					resolveClass(clazz);
				return clazz;
			}
		} catch (ClassNotFoundException cnfe) {
			// not found in the jar paths, delegate to the parent unless excluded
			if (delegationExclusion(name))
				throw new ClassNotFoundException(name, cnfe);
			// Falls back to the standard delegation of ClassLoader, which asks the parent given to
			// super.
			return super.loadClass(name, resolve);
		}
		throw new ClassNotFoundException(name);
	}

	protected boolean delegationExclusion(String name) {
		if (this.delegationExclusions == null)
			return false;
		for (String exclusion : this.delegationExclusions) {
			// For example, "com.foo.*" matches "com.foo.Bar" through the prefix "com.foo."; an
			// excluded name that is not under any path throws instead of reaching the parent.
			if (exclusion.endsWith("*") && name.startsWith(exclusion.substring(0, exclusion.length() - 1)))
				return true;
			else if (name.equals(exclusion))
				return true;
		}
		return false;
	}

	public String[] getDelegationExclusions() {
		return delegationExclusions;
	}

	/**
	 * The array is stored as given; no comma splitting is done here.
	 */
	public void setDelegationExclusions(String[] delegationExclusions) {
		this.delegationExclusions = delegationExclusions;
	}

	@Override
	public Class<?> loadClass(String name) throws ClassNotFoundException {
		// Routes the one-argument form through the child-first override above.
		return loadClass(name, false);
	}

	private byte[] loadClassData(String name) throws IOException {
		for (int i = 0; i < path.length; i++) {
			final InputStream clazz = loaderParent.getResourceAsStream(path[i] + "/" + name);
			if (clazz != null) {
				return getBytesFromInputStream(clazz);
			}
		}
		return null;
	}

	@Override
	public InputStream getResourceAsStream(String name) {
		InputStream resource = parent.getResourceAsStream(name);
		if (resource != null)
			return resource;

		// not found? .. a little odd, but lets check the jar paths
		for (int i = 0; i < path.length; i++) {
			resource = loaderParent.getResourceAsStream(path[i] + "/" + name);
			if (resource != null)
				return resource;
		}

		return null;
	}

	public final String[] loadDelegationExclusions(String exlusions) {
		if (exlusions == null)
			return null;
		// Splits on commas without trimming, so "a.*,b.C" gives "a.*" and "b.C", and any spaces
		// stay part of the names.
		return exlusions.split(",");
	}

	public byte[] getBytesFromInputStream(InputStream is) throws IOException {

		long streamLength = is.available();
		if (streamLength > Integer.MAX_VALUE) {
			throw new IOException("Class too large");
		}
		// The array is first sized from available() and grows if the stream holds more.
		byte[] bytes = new byte[Math.max((int) streamLength, 1)];

		// read bytes from the input stream
		int offset = 0;
		int numRead = 0;
		while (offset < bytes.length
				&& (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
			offset += numRead;
			if (offset == bytes.length) {
				// On a full buffer one byte is probed: end of stream finishes, otherwise the
				// buffer grows to 2n+1 and keeps that byte. For example, size 1 becomes 3 after
				// the second byte is read.
				int next = is.read();
				if (next < 0)
					break;
				bytes = Arrays.copyOf(bytes, bytes.length * 2 + 1);
				bytes[offset++] = (byte) next;
			}
		}
		if (offset < bytes.length) {
			// Trims the buffer to the number of bytes actually read.
			bytes = Arrays.copyOf(bytes, offset);
		}

		// fail if not all the bytes could be read
		if (offset < bytes.length) {
			throw new IOException("Could not completely read class file "
					);
		}

		is.close();
		return bytes;
	}
}
