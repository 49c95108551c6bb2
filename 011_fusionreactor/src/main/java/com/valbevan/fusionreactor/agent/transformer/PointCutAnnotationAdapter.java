/*
 * Wraps each method of a class so that methods carrying the transaction annotation are
 * instrumented by a TransactionPointCut adapter. visitMethod puts an anonymous visitor in front of
 * a PointCutAnnotationMethodVisitor, which records the annotation. When the method's code starts,
 * the anonymous visitor checks that record and, if it is set, swaps its delegate for the
 * pointcut's adapter, which then writes to the original downstream visitor.
 */
package com.valbevan.fusionreactor.agent.transformer;

import com.valbevan.fusionreactor.agent.pointcuts.IPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.ClassVisitor;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

public class PointCutAnnotationAdapter extends ClassVisitor {

    private ClassLoader classLoader;
    private ClassReader classReader;
    private boolean transaction = false;
    private Class<?> clazz;
    private ClassVisitor classVisitor;
    private ClassNode classNode;
    private String className;
    public PointCutAnnotationAdapter(Class<?> clazz, ClassLoader loader, ClassReader cr, ClassVisitor cv, ClassNode cn, String className) {
        super(Opcodes.ASM5, cv);
        this.clazz = clazz;
        this.classReader = cr;
        this.classVisitor = cv;
        this.classNode = cn;
        this.classLoader = loader;
        this.className = className;
    }

    public MethodVisitor visitMethod(int access, String name,
                                     String desc, String signature, String[] exceptions) {

        MethodVisitor mv = super.visitMethod(access, name, desc,
                signature, exceptions);

        // Annotations are visited before the method code, so the flag is checked when the code
        // starts, once every annotation has been seen.
        final PointCutAnnotationMethodVisitor pointCutAnnotationMethodVisitor = new PointCutAnnotationMethodVisitor(this, mv, className, access, name, desc);
        // The unwrapped downstream visitor, kept so that after the swap the pointcut adapter
        // writes straight to it and the annotation recorder drops out of the chain.
        final MethodVisitor downstream = mv;
        final int methodAccess = access;
        final String methodName = name;
        final String methodDesc = desc;
        return new MethodVisitor(Opcodes.ASM5, pointCutAnnotationMethodVisitor) {
            @Override
            public void visitCode() {
                // Abstract and native methods have no code and never reach visitCode, so only
                // methods with a body can be instrumented.
                if (pointCutAnnotationMethodVisitor.getTransaction()) {
                    // Both match methods return true because the annotation check above has
                    // already chosen this method.
                    IPointCut pointCut = new TransactionPointCut() {
                        @Override
                        public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
                            return true;
                        }

                        @Override
                        public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
                            return true;
                        }
                    };
                    // Assigning the inherited mv field redirects every later event to the adapter,
                    // starting with the visitCode call below.
                    this.mv = (MethodVisitor) pointCut.getAdapter(classNode, downstream, className, methodAccess, methodName, methodDesc);
                }
                super.visitCode();
            }
        };
    }

}
