/*
 * Lets a set of pointcuts rewrite one class as it streams through an ASM visitor chain. At the
 * class header each class-level pointcut adapts the downstream visitor. For each method, each
 * pointcut whose match test passes wraps the method visitor in its adapter. A shared flag records
 * whether anything matched; it drives subroutine inlining and is reported to the caller
 * afterwards.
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
   * Never reset, so once it is true every later method of the class also gets the JSR inliner.
   */
  private boolean classAdapted;
  private boolean computeFrames;

  public PointCutClassAdapter(Class<?> clazz, ClassLoader loader, ClassReader cr,
                              ClassVisitor cv, ClassNode cn, String className, Set<IPointCut> pointCuts,
                              boolean computeFrames) {
    super(Opcodes.ASM5, cv);
    this.clazz = clazz;
    classReader = cr;
    classVisitor = cv;
    classNode = cn;
    classLoader = loader;
    this.className = className;
    this.pointCuts = pointCuts;
    this.classAdapted = false;
    this.computeFrames = computeFrames;
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc,
                                   String signature, String[] exceptions) {
    MethodVisitor mv;
    // Each matching pointcut wraps the current visitor, so with A then B matching the chain is B
    // around A around the downstream visitor.
    mv = super.visitMethod(access, name, desc, signature, exceptions);
    for (IPointCut pointCut : pointCuts) {
      if (pointCut.matches(classLoader, classReader, clazz, className, access, name, desc, signature, exceptions)) {
        classAdapted = true;
        // The clock is only read when transform profiling is on, so the normal path skips both
        // nanoTime calls.
        long nanoTime = TransformProfile.REGISTRATION_ENABLED ? System.nanoTime() : 0;
        mv = (MethodVisitor) pointCut.getAdapter(classNode, mv, className, access, name, desc);
        if (TransformProfile.REGISTRATION_ENABLED) {
          TransformProfile.registerTime("PointCuts", pointCut.getClass().getName(), className, (System.nanoTime() - nanoTime));
        }
      }
    }
    if (classAdapted && computeFrames) {
      // Inlines JSR/RET subroutines, which ASM cannot compute stack map frames for.
      mv = new JSRInlinerAdapter(mv, access, name, desc, signature, exceptions);
    }
    return mv;
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    // ASM visits the header before any method, so class pointcuts set the flag in time for every
    // method of the class.
    super.visit(version, access, name, signature, superName, interfaces);
    for (IPointCut pointCut : pointCuts) {
      if (pointCut instanceof IClassPointCut) {
        classAdapted = true;
        ((IClassPointCut) pointCut).adaptClass(classVisitor);
      }
    }
  }

  public boolean isAdapted() {
    return classAdapted;
  }
}
