/*
 * Runs every class it is handed, with no name filter, through ImplementsInterfaceClassAdapter and
 * returns the rewritten bytes. Any failure is printed and null is returned, which leaves the class
 * unchanged.
 */
package com.valbevan.fusionreactor.agent.transformer;

import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.ClassWriter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

public class InterfaceTrackerTransformer implements ClassFileTransformer {

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {

        try {

            ClassReader cr = new ClassReader(classfileBuffer);
            // Flags 0 recompute nothing, which is enough because only the interface list changes
            // and method code is copied as read.
            ClassWriter cw = new ClassWriter(cr, 0);

            ImplementsInterfaceClassAdapter adapter = new ImplementsInterfaceClassAdapter(classBeingRedefined, loader,
                    cr, cw, className);

            cr.accept(adapter, 0);
            return cw.toByteArray();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return null;

    }

    /**
     * When fragentdispath is set, writes the bytes into that directory, naming the file after the
     * class with dots in place of slashes.
     */
    private void saveClass(String className, byte[] byteArray) {
        FileOutputStream fos;
        try {
            if (System.getProperty("fragentdispath") != null) {
                fos = new FileOutputStream(
                        System.getProperty("fragentdispath") + "/" + className.replace('/', '.') + ".class");
                fos.write(byteArray);
                fos.close();
            }
        } catch (IOException ie) {
            ie.printStackTrace();
        }
    }
}
