package com.valbevan.fusionreactor.jdbc.classloader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class allows you to load a class from a specified byte array. 
 * 
 */
public class ByteCodeClassLoader extends ClassLoader {

    /**
     * Read once at construction. The same bytes are used for every define.
     */
    private byte[] bytecode;

    private String classname; //Fully qualified
    private ClassLoader loaderParent;

    /**
     * Constructor for this Class loader
     * 
     * @param clazz Fully qualified path delimited by periods
     * @param inStream InputStream containing byte code.
     * @param loaderparent Parent ClassLoader
     */
    public ByteCodeClassLoader(String clazz, InputStream inStream, ClassLoader loaderparent) throws IOException {

        // The parent is used for every class name other than classname.
        super(loaderparent);
        classname = clazz;

        bytecode = getBytesFromInputStream(inStream);
        loaderParent = loaderparent;

    }

    /**
     * Overrides ClassLoader.findClass()
     */
    public Class<?> findClass(String name) throws ClassNotFoundException {
        // Defines only the single class this loader was built for.
        if (name.equals(classname)) {
            return defineClass(classname, bytecode, 0, bytecode.length);
        } else {
            throw new ClassNotFoundException();
        }
    }


    /**
     * Calls findClass if the class being loaded is the one held by this loader, otherwise passes loading to the
     * standard classloader.
     */
    protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {

        // The held class is checked before parent delegation, so this loader defines it even if
        // the parent could also load that name.
        if (name.equals(classname)) {
            Class<?> loaded = findLoadedClass(name);
            return loaded != null ? loaded : findClass(name);
        } else {
            //Otherwise, use the standard loadClass method in java2's parent scheme.
            return super.loadClass(name, resolve);
        }

    }


    public Class<?> loadClass(String name) throws ClassNotFoundException {
        return loadClass(name, false);
    }

    private byte[] loadClassData(String name) throws IOException {
        return bytecode;
    }


    /**
     * This method reads an input stream filling a byte array
     * 
     * @param inStream the input stream
     * @return byte array
     * @throws IOException thrown by <code>inStream</code>
     */
    public byte[] getBytesFromInputStream(InputStream inStream) throws IOException {

        // Get the size of the file
        long length = inStream.available();

        // You cannot create an array using a long type.
        // It needs to be an int type.
        // Before converting to an int type, check
        // to ensure that file is not larger than Integer.MAX_VALUE.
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
                && (numRead = inStream.read(bytes, offset, bytes.length - offset)) >= 0) {
            offset += numRead;
        }

        // Ensure all the bytes have been read in
        if (offset < bytes.length) {
            // Reached when the stream ended before the array was filled.
            throw new IOException("Could not completely read class file ");
        }

        // available() is only an estimate, so the rest of the stream is read after it
        ByteArrayOutputStream all = new ByteArrayOutputStream(bytes.length);
        all.write(bytes, 0, offset);
        int next;
        while ((next = inStream.read()) >= 0) {
            all.write(next);
        }

        // Close the input stream and return bytes
        inStream.close();
        return all.toByteArray();
    }
}
