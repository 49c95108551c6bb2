/*
 * Supplies the default pointcut behaviour and the bytecode-level type checks that subclasses use
 * when deciding which classes and methods to instrument. By default it includes no class by name,
 * reports itself active and has no properties. Its advice overrides nothing, and it wraps each
 * matched method in a FinallyAdviceAdapter bound to this pointcut. implementsInterface and
 * extendsClass work from the ClassReader of the class being loaded, so they can test raw internal
 * names before that class exists. They load named supertypes through the given loader only when a
 * direct name match is not enough.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.advice.adapter.FinallyAdviceAdapter;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

import java.util.Arrays;

public abstract class AbstractPointCut implements IPointCut {

    @Override
    public boolean classIncludes(String className) {
        // Subclasses that select classes purely by name override this; returning false means a
        // class is never included on its name alone.
        return false;
    }



    @Override
    public IAdvice getAdvice(Object[] args) {
        // The call arguments are handed straight to the advice; subclasses override this to add
        // start, finish or error behaviour.
        return new AbstractAdvice(args) {
        };
    }

    @Override
    public Object getAdapter(ClassNode cn, MethodVisitor methodVisitor, String cName, int access, String mName, String mDesc) {
        // The adapter gets this pointcut together with the method's owner, access flags, name and
        // descriptor, and Opcodes.ASM5 fixes the ASM API level the visitor works against.
        return new FinallyAdviceAdapter(cn, Opcodes.ASM5, methodVisitor, cName, access,
                mName, mDesc, this) {

        };
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public Object[] getProperties() {
        // Returns null rather than an empty array, so callers must handle a null result.
        return null;
    }

    /**
     * The class name of the pointcut; pointcuts defined at run time override it.
     */
    @Override
    public String getPointCutName() {
        return getClass().getCanonicalName();
    }

    /**
     * Answers whether the class read by cr implements intertfaceName, given in slash form. It can
     * do so directly, through its direct superclass, or through one of its superinterfaces.
     */
    protected boolean implementsInterface(String intertfaceName, ClassReader cr, ClassLoader cl) {
        // Without a loader nothing can be resolved, so the answer is false even if the interface
        // is listed directly.
        if (cl == null) {
            return false;
        }

        Class<?> matchingInterface = null;

        try {
            // If the interface itself cannot be loaded, the method returns false before even the
            // direct name check.
            matchingInterface = cl.loadClass(intertfaceName.replace('/', '.'));
        } catch (ClassNotFoundException e1) {
            return false;
        }

        String[] interfaces = cr.getInterfaces();
        String superName = cr.getSuperName();

        // This compares internal names, so intertfaceName must use slashes, for example
        // javax/servlet/AsyncContext, to match here.
        if (interfaces != null && interfaces.length > 0 &&
                Arrays.asList(interfaces).contains(intertfaceName)) {
            return true;
        }

        // java/lang/Object is skipped because it implements no interface. A superclass that fails
        // to load ends the whole check with false, so the superinterface loop is not reached.
        if (superName != null && !"java/lang/Object".equals(superName)) {
            try {
                Class<?> superClass = cl.loadClass(superName.replace('/', '.'));
                if (matchingInterface.isAssignableFrom(superClass)) {
                    return true;
                }
            } catch (ClassNotFoundException e) {
                return false;
            }

        }

        // A superinterface that fails to load is skipped and the next one is tried.
        if (interfaces != null && interfaces.length > 0) {
            for (String interName : interfaces) {
                try {
                    Class<?> interClass = cl.loadClass(interName.replace('/', '.'));
                    if (matchingInterface.isAssignableFrom(interClass)) {
                        return true;
                    }
                } catch (ClassNotFoundException e) {

                }
            }
        }

        return false;
    }

    /**
     * Answers whether the direct superclass of the class read by cr is baseClassName or a subclass
     * of it. For example, with base javax/servlet/GenericServlet and superclass
     * javax/servlet/http/HttpServlet, the names differ, so both are loaded and the assignability
     * test gives true.
     */
    protected boolean extendsClass(String baseClassName, ClassReader cr, ClassLoader cl) {
        String superClassName = cr.getSuperName();
        // A class with no recorded superclass can never match.
        if (superClassName != null) {
            baseClassName = baseClassName.replace('/', '.');
            superClassName = superClassName.replace('/', '.');

            if (superClassName.equals(baseClassName)) {
                return true;
            }

            try {

                // The exact-name match above works without a loader; only the loaded comparison
                // needs one.
                if (cl == null) {
                    return false;
                }
                Class baseClass = cl.loadClass(baseClassName);
                Class superClass = cl.loadClass(superClassName);

                if (baseClass.isAssignableFrom(superClass)) {
                    return true;
                }
            } catch (ClassNotFoundException e) {
                return false;
            }
        }

        return false;
    }

    /**
     * Walks up the superclass chain, testing each class's declared interfaces against
     * intertfaceName, and stops with false once getSuperclass runs out at null.
     */
    private boolean classImplementsInterface(String intertfaceName, Class clazz) {
        if (clazz == null) {
            return false;
        }
        Class[] interfaces = clazz.getInterfaces();

        if (interfaces.length > 0 && Arrays.asList(interfaces).contains(intertfaceName)) {
            return true;
        }

        return classImplementsInterface(intertfaceName, clazz.getSuperclass());
    }

    /**
     * Loads className through clazz's own loader, falling back to the system loader for bootstrap
     * classes whose getClassLoader is null. It then tests whether clazz is of that type, and any
     * exception yields false.
     */
    private boolean isAssignableFrom(String className, Class clazz) {
        if (clazz != null) {
            try {
                ClassLoader clazzLoader = clazz.getClassLoader();
                if (clazzLoader == null) {
                    clazzLoader = ClassLoader.getSystemClassLoader();
                }

                Class interfaceClass = clazzLoader.loadClass(className.replace("/", "."));
                if (interfaceClass.isAssignableFrom(clazz)) {
                    return true;
                }
            } catch (Exception e) {
                return false;
            }

        }
        return false;
    }
}
