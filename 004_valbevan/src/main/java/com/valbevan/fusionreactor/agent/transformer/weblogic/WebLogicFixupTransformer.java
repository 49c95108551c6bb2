package com.valbevan.fusionreactor.agent.transformer.weblogic;

import com.valbevan.fusionreactor.agent.transformer.CachingClassReader;
import com.valbevan.fusionreactor.agent.transformer.ClassLoaderAwareClassWriter;
import com.valbevan.fusionreactor.agent.transformer.ITransformer;
import com.valbevan.fusionreactor.agent.utils.TransformerUtils;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.ClassVisitor;
import com.valbevan.fusionreactor.ext.asm.ClassWriter;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.commons.AdviceAdapter;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

/**
 * Rewrites one class so its service method no longer depends on a cast to a type that is only
 * present at runtime inside the server.
 */
public class WebLogicFixupTransformer implements ITransformer {
  /**
   * Read once at class load from the system property; it is off unless the property is set to
   * true.
   */
  private final static boolean IS_ACTIVE = Boolean.getBoolean("fr.weblogic.fixup.active");

  private final String className;
  private final String castName;

  private final String description;


  public WebLogicFixupTransformer() {
    className = "weblogic/cluster/MulticastSessionDataRecoveryServlet";
    castName = "weblogic/protocol/ServerChannelStream";
    description = "()Lweblogic/protocol/ServerChannel;";
  }

  public WebLogicFixupTransformer(String className, String castName, String description) {
    this.className = className;
    this.castName = castName;
    this.description = description;
  }

  @Override
  public boolean isActive() {
    return IS_ACTIVE;
  }

  @Override
  public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
    // Returns null for every other class, which tells the instrumentation API to leave that class
    // unchanged.
    if (className == null || !className.equals(this.className)) {
      return null;
    }

    final ClassReader cr = new CachingClassReader(classfileBuffer);
    final ClassNode cn = new ClassNode();
    // Frames are expanded only when they will be recomputed; otherwise they are skipped and the
    // writer rebuilds what it needs.
    cr.accept(cn, TransformerUtils.COMPUTE_FRAMES ? ClassReader.EXPAND_FRAMES : ClassReader.SKIP_FRAMES);

    // The exact version V1_1 is excluded from frame computation even when it is above the
    // threshold.
    boolean classVersionNeedsComputeFrames = cn.version != Opcodes.V1_1 && cn.version >= TransformerUtils.COMPUTE_ON_CLASS_VERSION;
    // The writer resolves common supertypes through the loader of the class being transformed, so
    // frame computation sees the same types the target sees.
    ClassWriter cw = new ClassLoaderAwareClassWriter(TransformerUtils.COMPUTE_FRAMES || classVersionNeedsComputeFrames ? ClassWriter.COMPUTE_FRAMES : ClassWriter.COMPUTE_MAXS, loader);

    Adaptor adaptor = new Adaptor(cw, castName, description);
    cn.accept(adaptor);

    byte[] byteArray = cw.toByteArray();
    // The rewritten bytes are passed to saveClass under the "weblogic" group before they are
    // returned.
    TransformerUtils.saveClass("weblogic", className, byteArray);
    return byteArray;
  }

  /**
   * Only methods named service are wrapped; every other method passes through unchanged.
   */
  public static final class Adaptor extends ClassVisitor {
    private final String castName;
    private final String description;

    public Adaptor(ClassWriter classWriter, String castName, String description) {
      super(Opcodes.ASM5, classWriter);
      this.castName = castName;
      this.description = description;
    }

    @Override
    public MethodVisitor visitMethod(int access,
                                     String name,
                                     String desc,
                                     String signature,
                                     String[] exceptions) {
      if (name.equals("service")) {
        MethodVisitor methodVisitor = super.visitMethod(access, name, desc, signature, exceptions);

        return new AdviceAdapter(Opcodes.ASM5, methodVisitor, access, name, desc) {
          private boolean castRemoved = false;

          @Override
          public void visitTypeInsn(int opcode, String type) {
            // The matching checkcast is replaced by a NOP, so the reference stays on the stack
            // uncast. The flag records this so that the later call is rewritten only inside a
            // method where the cast was actually dropped.
            if (opcode == CHECKCAST && type.equals(castName)) {
              // remove this step

              // the check for this class does nothing in fusionreactor as
              // the class is only added at runtime in weblogic

              // If when running we get a verify error on this class
              // we should remove the next step too as it will have no value
              // in fusionreactor.
              visitInsn(Opcodes.NOP);
              castRemoved = true;
            } else {
              super.visitTypeInsn(opcode, type);
            }
          }

          @Override
          public void visitMethodInsn(int opcode, String owner, String methodName, String methodDesc, boolean itf) {
            // Every condition must hold: opcode, owner, name, descriptor, interface flag and an
            // earlier dropped cast. Otherwise the call is kept as written.
            if (opcode == INVOKEINTERFACE && owner.equals(castName) && methodName.equals("getServerChannel")
              && methodDesc.equals(description) && itf && castRemoved) {
              // This was a cast to weblogic/protocol/ServerChannelStream
              // as we are not doing the cast it is safe to assume
              // we can use the plain call now

              // replace the interface call with a plain Object.toString call
              mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "toString",
                "()Ljava/lang/String;", false);
            } else {
              // Calls that do not match are passed on unchanged.
              super.visitMethodInsn(opcode, owner, methodName, methodDesc, itf);
            }
          }
        };
      } else {
        return super.visitMethod(access, name, desc, signature, exceptions);
      }
    }
  }

}
