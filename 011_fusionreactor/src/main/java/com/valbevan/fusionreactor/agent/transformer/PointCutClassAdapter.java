package com.valbevan.fusionreactor.agent.transformer;

import com.valbevan.fusionreactor.agent.pointcuts.IClassPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.IPointCut;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.ClassVisitor;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.commons.JSRInlinerAdapter;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

/**
 * <p>
 * Class visitor which applies point cuts to a class. Each point cut decides through its matching method whether it
 * applies to a specific method, and if so wraps that method's visitor with its adapter. Class point cuts are applied
 * to the class itself.</p>
 */
public class PointCutClassAdapter extends ClassVisitor {
  private IPointCut[] pointCuts;
  private String ownerName;
  private ClassLoader classLoader;
  private ClassVisitor classVisitor;
  private ClassReader classReader;
  private Class<?> clazz;
  private ClassNode classNode;
  private boolean classAdapted;
  private boolean computeFrames;

  /**
   * Creates a new {@link PointCutClassAdapter} instance.
   *
   * @param clazz    the class that is being transformed
   * @param loader   the loader for this class
   * @param cr       the {@link ClassReader}
   * @param cv       the {@link ClassVisitor}
   * @param cn       the {@link ClassNode}
   * @param internal the name of the class in internal format
   * @param pc       the array of point cuts which may apply to this class
   */
  public PointCutClassAdapter( Class<?> clazz, ClassLoader loader, ClassReader cr, ClassVisitor cv, ClassNode cn, String internal, IPointCut[] pc, boolean computeFrames) {

    // Every pointcut adapter wraps the visitor returned by super.visitMethod, so the delegate
    // still receives each method whether or not it is adapted.
    super(Opcodes.ASM9, cv);
    this.clazz = clazz;
    classReader = cr;
    classVisitor = cv;
    classNode = cn;
    classLoader = loader;
    ownerName = internal;
    pointCuts = pc;
    classAdapted = false;
    this.computeFrames = computeFrames;
  }

  /**
   * Calls any matching pointcuts on each of the pointcuts to wrap the method in our tracing code.
   * <p>
   * {@inheritDoc}
   */
  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {

    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

    // Each matching pointcut wraps the visitor built so far, so the last matching pointcut in the
    // array is outermost and sees each event first.
    for (IPointCut pointCut : pointCuts) {
      if (pointCut.matches(this.classLoader, this.classReader, this.clazz, this.ownerName, access, name, desc,
          signature, exceptions)) {
        // This flag is class-wide: once any method or class pointcut matches, every later method
        // also gets the JSR inliner, even if no pointcut matched it.
        classAdapted = true;
        mv = (MethodVisitor) pointCut.getAdapter(classNode, mv, ownerName, access, name, desc);
      }
    }

    // JSR/RET subroutines cannot be described with stack map frames, so they are inlined before
    // the adapters' output reaches a frame-computing writer.
    if (classAdapted && computeFrames) {
      mv = new JSRInlinerAdapter(mv, access, name, desc, signature, exceptions);
    }

    return mv;
  }

  /**
   * Calls any matching pointcuts on the class to modify any class level code.
   * <p>
   * {@inheritDoc}
   */
  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {

    // The header goes downstream before class pointcuts run, so anything they add follows it.
    super.visit(version, access, name, signature, superName, interfaces);

    for (IPointCut pointCut : pointCuts) {
      if (pointCut instanceof IClassPointCut) {
        classAdapted = true;
        ((IClassPointCut) pointCut).adaptClass(classVisitor);
      }
    }
  }

  /**
   * True once any method pointcut matched or any class pointcut is present.
   */
  public boolean isAdapted() {
    return this.classAdapted;
  }
}
