/*
 * Supplies the default behaviour for pointcuts: an advice that adds nothing to AbstractAdvice, a
 * FinallyAdviceAdapter that is given this pointcut, the canonical class name as the pointcut name,
 * an active flag of true and no properties. Subclasses supply classMatches and matches and usually
 * override getAdvice. The protected helpers let those match methods test a class being loaded,
 * seen only as an ASM ClassReader with slash-separated names, against an interface or base class.
 * They do this by loading the named types through the given loader and checking assignability.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.advice.adapter.FinallyAdviceAdapter;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

import java.util.Arrays;

public abstract class AbstractPointCut implements IPointCut {

    public IAdvice getAdvice(Object[] arguments) {
        return new AbstractAdvice(arguments) {
        };
    }

    public Object getAdapter(final ClassNode cn,MethodVisitor mv, String className, int access, String methodName, String desc) {
        // The anonymous subclass is empty, so this is a plain FinallyAdviceAdapter that receives
        // the class node, access flags, method name, descriptor and this pointcut.
        return new FinallyAdviceAdapter(cn, 327680, mv, className, access, methodName, desc, this) {
        };
    }

    public String getPointCutName() {
        return getClass().getCanonicalName();
    }

    public boolean isActive() {
        return true;
    }

    public Object[] getProperties() {
        // Returns null rather than an empty array, so callers must handle null.
        return null;
    }

    /**
     * True when the interface is declared directly, when the superclass is assignable to it, or
     * when a declared interface extends it. Names arrive in slash form such as
     * "javax/servlet/Servlet" and become dot form only for loadClass. The direct check compares
     * the slash form with cr.getInterfaces(). A null loader, or an interface it cannot load, gives
     * false.
     */
    protected boolean implementsInterface(String interfaceName, ClassReader cr, ClassLoader loader) {
        if (loader == null) {
            return false;
        }
        Class<?> matchingInterface = null;
        try {
            matchingInterface = loader.loadClass(interfaceName.replace('/', '.'));
        } catch (ClassNotFoundException e) {
            return false;
        }
        String[] interfaces = cr.getInterfaces();
        String superName = cr.getSuperName();
        if (interfaces != null && interfaces.length > 0 && Arrays.asList(interfaces).contains(interfaceName)) {
            return true;
        }
        // If the superclass cannot be loaded, the method returns false at once and does not try
        // the declared interfaces.
        if (superName != null && !"java/lang/Object".equals(superName)) {
            try {
                Class<?> superClass = loader.loadClass(superName.replace('/', '.'));

                if (matchingInterface.isAssignableFrom(superClass)) {
                    return true;
                }
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
        // This catches sub-interfaces: a declared interface that itself extends interfaceName.
        // Declared interfaces that fail to load are skipped.
        if (interfaces != null && interfaces.length > 0) {
            for (String interName : interfaces) {
                try {
                    Class<?> interClass = loader.loadClass(interName.replace('/', '.'));
                    if (matchingInterface.isAssignableFrom(interClass)) {
                        return true;
                    }
                } catch (ClassNotFoundException cnf) {
                }
            }
        }
        return false;
    }

    /**
     * An exact name match on the direct superclass succeeds without any loader. Otherwise both
     * classes are loaded and assignability also matches deeper ancestors. A null superclass, a
     * null loader or a failed load gives false.
     */
    protected boolean extendsClass(String baseClassName, ClassReader cr, ClassLoader loader) {
        String superClassName = cr.getSuperName();
        if (superClassName != null) {
            baseClassName = baseClassName.replace('/', '.');
            superClassName = superClassName.replace('/', '.');
            if (superClassName.equals(baseClassName)) {
                return true;
            }
            try {
                if (loader == null) {
                    return false;
                }
                Class<?> baseClass = loader.loadClass(baseClassName);
                Class<?> superClass = loader.loadClass(superClassName);
                if (baseClass.isAssignableFrom(superClass)) {
                    return true;
                } else {
                    return false;
                }
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Recurses up the superclass chain, ending with false once getSuperclass yields null.
     */
    private boolean classImplementsInterface(String interfaceName, Class<?> clazz) {
        if (clazz == null) {
            return false;
        }
        Class<?>[] interfaces = clazz.getInterfaces();
        if (interfaces.length > 0 && Arrays.asList(interfaces).contains(interfaceName)) {
            return true;
        }
        return classImplementsInterface(interfaceName, clazz.getSuperclass());
    }

    private boolean isAssignableFrom(String className, Class<?> clazz) {
        if (clazz != null) {
            try {
                ClassLoader clazzLoader = clazz.getClassLoader();
                // A null loader means clazz came from the bootstrap loader, so the system loader
                // is used instead. Any exception while loading gives false.
                if (clazzLoader == null) {
                    clazzLoader = ClassLoader.getSystemClassLoader();
                }
                Class<?> interfaceClass = clazzLoader.loadClass(className.replace("/", "."));
                if (interfaceClass.isAssignableFrom(clazz)) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }
}
