/*
 * Rewrites a class header so the class also declares the interfaces of its direct superclass whose
 * names contain ActionProxy. visit loads the superclass through the given loader, merges those
 * names into the declared list and passes the result on. Without a superclass, or if loading
 * fails, the header passes through unchanged.
 */
package com.valbevan.fusionreactor.agent.transformer;

import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.ClassVisitor;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ImplementsInterfaceClassAdapter extends ClassVisitor {

    private Class<?> clazz;
	private ClassVisitor classVisitor;
	private ClassReader classReader;
    private ClassLoader classLoader;
	private String className;

    
    public ImplementsInterfaceClassAdapter(Class<?> clazz, ClassLoader loader, ClassReader cr, ClassVisitor cv, String name) {
        // 458752 is the ASM7 API level
        super(458752, cv);
        this.clazz = clazz;
		this.classReader = cr;
		this.classVisitor = cv;
		this.classLoader = loader;
		this.className = name;
    }
    
    @Override
    public void visit(int version, int access, String classname, String signature, String superName, String[] interfaces) {
		try {
			if (superName != null) {
				// Internal names use slashes, so they become dots for loadClass; for example,
				// java/lang/Object becomes java.lang.Object.
				Class<?> superClass = classLoader.loadClass(superName.replace('/','.'));
				Class<?>[] superInterfaces = superClass.getInterfaces();

				// copy ActionProxy interfaces of the super class onto this class
				Set<String> newinterfaces = new HashSet<String>(Arrays.asList(interfaces));
				for (Class<?> superInterface : superInterfaces) {
					if (superInterface.getName().contains("ActionProxy")) {
						newinterfaces.add(superInterface.getName().replace('.', '/'));
						System.err.println(" ************** " + superName + " added " + superInterface.getName());
					}
				}
				super.visit(version, access, classname, signature, superName,newinterfaces.toArray(new String[newinterfaces.size()]));
				return;

			}
		} catch (Exception e) {
		} catch (Error e) {
		}
		// Reached when superName is null or loading threw any Exception or Error.
		super.visit(version, access, classname, signature, superName,interfaces);
		return;

	}
}
