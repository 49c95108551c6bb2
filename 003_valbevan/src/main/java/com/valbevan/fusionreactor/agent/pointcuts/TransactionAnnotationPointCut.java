package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.advice.adapter.AnnotationAroundAdviceAdapter;
import com.valbevan.fusionreactor.ext.asm.AnnotationVisitor;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.ClassVisitor;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.Type;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

/**
 * Makes every method carrying the {@link com.valbevan.apm.transit.txn.Transaction} annotation a
 * transaction, with the flavour, tracking and properties given in the annotation. Registered only
 * when the agent property "annotations" is "true".
 */
public class TransactionAnnotationPointCut extends AbstractPointCut {

    /**
     * Descriptor of the annotation, as the method adapter also checks it.
     */
    static final String TRANSACTION_ANNOTATION_DESC = "Lcom/valbevan/apm/transit/txn/Transaction;";

    /**
     * Class name of the annotation. The annotation is looked up by name at run time, so a copy
     * loaded by the application's own class loader is found as well.
     */
    static final String TRANSACTION_ANNOTATION_CLASS = "com.valbevan.apm.transit.txn.Transaction";

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        return !annotatedMethods(classReader).isEmpty();
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc,
                           String signature, String[] exceptions) {
        return annotatedMethods(classReader).contains(name + desc);
    }

    /**
     * The adapter only switches its advice on when it meets the annotation on the method itself.
     */
    @Override
    public Object getAdapter(ClassNode cn, MethodVisitor methodVisitor, String className, int access, String name, String desc) {
        return new AnnotationAroundAdviceAdapter(cn, Opcodes.ASM5, methodVisitor, className, access, name, desc, this);
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new TransactionAdvice(args) {

            @Override
            public void start(Object[] args) {
                super.start(args);
                try {
                    // The annotation's properties are name and value pairs; an odd last name is
                    // ignored.
                    String[] properties = (String[]) annotationValue(args, "properties");
                    if (getTransaction() != null && properties != null) {
                        for (int i = 0; i + 1 < properties.length; i += 2) {
                            getTransaction().setPropertyUnsafe(properties[i], properties[i + 1]);
                        }
                    }
                } catch (Throwable t) {
                }
            }

            @Override
            public String getFlavor(Object[] args) {
                Object flavor = annotationValue(args, "flavor");
                // An empty flavour falls back to the class@method default.
                if (flavor instanceof String && ((String) flavor).length() > 0) {
                    return (String) flavor;
                }
                return super.getFlavor(args);
            }

            @Override
            public boolean isTrackedTransaction(Object[] args) {
                return Boolean.TRUE.equals(annotationValue(args, "tracked"));
            }
        };
    }

    @Override
    public boolean isActive() {
        return true;
    }

    /**
     * Names plus descriptors, e.g. "run()V", of the methods of the class that carry the annotation.
     * Constructors and abstract or native methods are left out, as they have no body to wrap.
     */
    static Set<String> annotatedMethods(ClassReader classReader) {
        final Set<String> annotated = new HashSet<String>();
        try {
            // The scan only reads, so it takes the newest API level and also reads classes with nest
            // members or record components.
            classReader.accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public MethodVisitor visitMethod(int access, final String name, final String desc, String signature, String[] exceptions) {
                    if (name.startsWith("<") || (access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0) {
                        return null;
                    }
                    return new MethodVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitAnnotation(String annotationDesc, boolean visible) {
                            if (TRANSACTION_ANNOTATION_DESC.equals(annotationDesc)) {
                                annotated.add(name + desc);
                            }
                            return null;
                        }
                    };
                }
            }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        } catch (Throwable t) {
            annotated.clear();
        }
        return annotated;
    }

    /**
     * Reads an element of the annotation on the advised method, found from the implementing class
     * (args[6]), the method name (args[2]) and its descriptor (args[3]). Null when the method or
     * the annotation cannot be found.
     */
    static Object annotationValue(Object[] args, String element) {
        try {
            Class<?> implClass = (Class<?>) args[6];
            String methodName = (String) args[2];
            String methodDesc = (String) args[3];
            for (Method method : implClass.getDeclaredMethods()) {
                if (method.getName().equals(methodName) && Type.getMethodDescriptor(method).equals(methodDesc)) {
                    for (Annotation annotation : method.getAnnotations()) {
                        if (TRANSACTION_ANNOTATION_CLASS.equals(annotation.annotationType().getName())) {
                            Method value = annotation.annotationType().getMethod(element);
                            if (!value.isAccessible()) {
                                value.setAccessible(true);
                            }
                            return value.invoke(annotation);
                        }
                    }
                    return null;
                }
            }
        } catch (Throwable t) {
        }
        return null;
    }
}
