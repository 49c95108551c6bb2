/*
 * Rewrites a class header so that the class also declares each interface of its direct superclass
 * whose name contains ActionProxy. Fields and methods are untouched. Only visit changes: it loads
 * the superclass through the supplied loader, merges the matching interfaces with the declared
 * ones and passes the result on. If anything fails, the original header is kept.
 */
package com.valbevan.fusionreactor.agent.transformer;

import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.ClassVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ImplementsInterfaceClassAdapter extends ClassVisitor {

    private String className;
    private ClassLoader classLoader;
    private ClassVisitor classVisitor;
    private ClassReader classReader;
    private Class<?> clazz;

    public ImplementsInterfaceClassAdapter(Class<?> clazz, ClassLoader loader, ClassReader cr, ClassVisitor cv,
            String className) {
        super(Opcodes.ASM5, cv);
        this.clazz = clazz;
        this.classReader = cr;
        this.classVisitor = cv;
        this.classLoader = loader;
        this.className = className;
    }

    @Override
    public void visit(int version, int access, String classname, String signature, String superName,
            String[] interfaces) {

        try {

            /*
             * only ActionProxy interfaces of the superclass are added
             */

            if (superName != null) {
                // superName arrives in internal form, so a/b/Base is loaded as a.b.Base.
                Class<?> superClass = classLoader.loadClass(superName.replace('/', '.'));
                // getInterfaces lists only the interfaces the superclass declares directly, not
                // inherited ones.
                Class<?>[] superInterfaces = superClass.getInterfaces();

                // The set drops an interface the class already declares, and the original order is
                // not kept.
                Set<String> newinterfaces = new HashSet<>(Arrays.asList(interfaces));

                // calculate supers interfaces
                for (Class<?> superInterface : superInterfaces) {

                    if (superInterface.getName().contains("ActionProxy")) {
                        newinterfaces.add(superInterface.getName().replace('.', '/'));
                        System.err.println(" ************** " + superName + " added " + superInterface.getName());
                    }
                }

                super.visit(version, access, classname, signature, superName,
                        newinterfaces.toArray(new String[newinterfaces.size()]));
                // Returning here skips the fallback visit, so the header is passed on once.
                return;
            }
        } catch (Exception e) {
        } catch (Error er) {

        }
        super.visit(version, access, classname, signature, superName, interfaces);
    }

}
