/*
 * Sits in an ASM visitor chain and lets pointcuts wrap the method visitors of the class being
 * visited. In visit, every class-level pointcut in the set is handed the downstream visitor. In
 * visitMethod, every pointcut whose matches test accepts the method wraps the current method
 * visitor in turn. classAdapted records whether any pointcut hooked in, and callers read it
 * through isAdapted after the visit is done.
 */
package com.valbevan.fusionreactor.agent.transformer;

import com.valbevan.fusionreactor.agent.pointcuts.IClassPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.IPointCut;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.ClassVisitor;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.commons.JSRInlinerAdapter;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;
import com.valbevan.fusionreactor.osgi.TransformProfile;

import java.util.Set;

public class PointCutClassAdapter extends ClassVisitor {

    private Set<IPointCut> pointCuts;
    private String className;
    private ClassLoader classLoader;
    private ClassVisitor classVisitor;
    private ClassReader classReader;
    private Class<?> clazz;
    private ClassNode classNode;
    /**
     * Once set, this stays true for the rest of the class. Because visit runs before any
     * visitMethod, a class-level pointcut makes every later method take the JSR inlining path when
     * computeFrames is on.
     */
    private boolean classAdapted;
    private boolean computeFrames;

    public PointCutClassAdapter(final Class<?> clazz, final ClassLoader loader, final ClassReader cr, final ClassVisitor cv, final ClassNode cn, final String className,
            final Set<IPointCut> pointCuts, final boolean computeFrames) {
        super(Opcodes.ASM9, cv);
        this.clazz = clazz;
        classReader = cr;
        classVisitor = cv;
        classNode = cn;
        classLoader = loader;
        this.className = className;
        this.pointCuts = pointCuts;
        classAdapted = false;
        this.computeFrames = computeFrames;
    }

    @Override
    public MethodVisitor visitMethod(final int access, final String name, final String desc, final String signature, final String[] exceptions) {
        // Delegating first means each matching adapter wraps the visitor chain below it. With two
        // matches, the later pointcut in set iteration order becomes the outermost wrapper.
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        long nanoTime;
        for (final IPointCut pointCut : pointCuts) {
            if (pointCut.matches(classLoader, classReader, clazz, className, access, name, desc, signature, exceptions)) {
                classAdapted = true;
                // Timing is taken only while profile registration is enabled; otherwise nanoTime
                // stays 0 and nothing is recorded.
                nanoTime = TransformProfile.REGISTRATION_ENABLED ? System.nanoTime() : 0;
                mv = (MethodVisitor) pointCut.getAdapter(classNode, mv, className, access, name, desc);
                if (TransformProfile.REGISTRATION_ENABLED) {
                    TransformProfile.registerTime("PointCuts", className, System.nanoTime() - nanoTime, pointCut.getClass().getName());
                }
            }
        }

        // JSRInlinerAdapter inlines JSR/RET subroutines, which frame computation cannot handle. It
        // is keyed on the class-wide flag, so a method visited after any earlier match is also
        // wrapped, even if this method itself matched nothing.
        if (classAdapted && computeFrames) {
            mv = new JSRInlinerAdapter(mv, access, name, desc, signature, exceptions);
        }

        return mv;
    }

    @Override
    public void visit(final int version, final int access, final String name, final String signature, final String superName, final String[] interfaces) {
        // The header goes downstream before class pointcuts adapt the visitor, so their additions
        // follow it.
        super.visit(version, access, name, signature, superName, interfaces);
        for (final IPointCut pointCut : pointCuts) {
            if (pointCut instanceof IClassPointCut) {
                // Class-level pointcuts are applied without any matches test.
                classAdapted = true;
                ((IClassPointCut) pointCut).adaptClass(classVisitor);
            }
        }
    }

    public boolean isAdapted() {
        return classAdapted;
    }
}
