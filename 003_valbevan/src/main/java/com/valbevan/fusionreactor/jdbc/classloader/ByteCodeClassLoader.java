package com.valbevan.fusionreactor.jdbc.classloader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads exactly one class, named classname, from bytes read eagerly in the constructor; every
 * other name is delegated to the parent.
 */
public class ByteCodeClassLoader extends ClassLoader
{
	
	private String classname;
	private byte[] bytecode;
	private ClassLoader loaderParent;
	
	public ByteCodeClassLoader(String classname, InputStream inStream, ClassLoader loaderparent)
			throws IOException
	{
		super(loaderparent);
		this.classname = classname;
		this.bytecode = getBytesFromInputStream(inStream);
		this.loaderParent = loaderparent;
	}
	
	public Class<?> findClass(String name) throws ClassNotFoundException
	{
		if (name.equals(classname))
		{
			return defineClass(classname, bytecode, 0, bytecode.length);
		}
		else
		{
			throw new ClassNotFoundException();
		}
	}
	
	/**
	 * The named class is defined here before asking the parent, so this loader's bytes win even
	 * when the parent can see a class of the same name.
	 */
	protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
	{
		if (name.equals(classname))
		{
			// A second request for classname returns the class already defined by this loader.
			Class<?> loaded = findLoadedClass(name);
			return loaded != null ? loaded : findClass(name);
		}
		else
		{
			return super.loadClass(name, resolve);
		}
	}
	
	public Class<?> loadClass(String name) throws ClassNotFoundException
	{
		return loadClass(name, false);
	}
	
	private byte[] loadClassData(String name) throws IOException
	{
		return bytecode;
	}
	
	public byte[] getBytesFromInputStream(InputStream inStream) throws IOException
	{
		// The buffer is sized by available(), which only estimates what can be read without
		// blocking, so the rest of the stream is read after it.
		long streamLength = inStream.available();
		if (streamLength > Integer.MAX_VALUE)
		{
			throw new IOException("Class too large");
		}
		// We now know it's within int range.
		int bufferSize = (int) streamLength;
		byte[] bytes = new byte[bufferSize];
		int numRead = 0;
		int offset = 0;
		while ((offset < bytes.length) && ((numRead = inStream.read(bytes, offset, bytes.length - offset)) >= 0))
		{
			offset += numRead;
		}
		// The loop stops at end of stream, so fewer bytes than the buffer size means the stream
		// ended early.
		if (offset < bytes.length)
		{
			throw new IOException("Could not completely read class file ");
		}
		ByteArrayOutputStream all = new ByteArrayOutputStream(bytes.length);
		all.write(bytes, 0, offset);
		int next;
		while ((next = inStream.read()) >= 0)
		{
			all.write(next);
		}
		// The stream is closed only on success; on the exceptions above it stays open for the
		// caller.
		inStream.close();
		return all.toByteArray();
	}
	
}
