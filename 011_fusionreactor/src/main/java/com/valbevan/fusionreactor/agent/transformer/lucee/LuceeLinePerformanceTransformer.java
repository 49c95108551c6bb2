/*
 * Rewrites Lucee compiled page classes, those whose internal names end in "$cf", so that each line
 * in methods whose names contain "call", "initComponent" or "udfCall" reports itself to the line
 * performance instrumentation registered under "cflpi". An anonymous class visitor wraps those
 * methods in a LineAdapter that injects a call to __setLineNumber(int) after each line number
 * entry, and its visitEnd appends that method to the class. The generated method passes the line,
 * class name, page source text and a nanoTime stamp to setCurrentLineNo. The ClassReader drives
 * this visitor into a ClassWriter whose bytes are returned; on any failure the class is left
 * unchanged.
 */
package com.valbevan.fusionreactor.agent.transformer.lucee;

import com.valbevan.fusionreactor.agent.Agent;
import com.valbevan.fusionreactor.agent.transformer.ITransformer;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.ClassVisitor;
import com.valbevan.fusionreactor.ext.asm.ClassWriter;
import com.valbevan.fusionreactor.ext.asm.Label;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.Type;
import com.valbevan.fusionreactor.ext.asm.commons.AdviceAdapter;
import com.valbevan.fusionreactor.plugin.coldfusion.lineperformance.ILinePerformanceInstrumentation;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

import lucee.runtime.PageSource;

/**
 * Used for line number tracking
 */
public class LuceeLinePerformanceTransformer implements ITransformer {

  @Override
  public byte[] transform(final ClassLoader loader, final String className, final Class<?> classBeingRedefined,
                          final ProtectionDomain protectionDomain, final byte[] classfileBuffer) throws IllegalClassFormatException {
    try {
      // Returning null tells the JVM to keep the original bytes; className can be null, so it is
      // checked before endsWith.
      if (className == null || !className.endsWith("$cf")) // only Lucee cf classes
        return null;

      if (System.getProperty("__FR_AGENT_DEBUG") != null) {
        FusionLoggerServiceHook.getLogger().log("pointcuts", "LuceeLinePerformanceTransformer : " + className);
      }

      final com.valbevan.fusionreactor.ext.asm.ClassReader cr = new ClassReader(classfileBuffer);
      // Passing the reader lets ASM copy unwrapped methods without re-encoding them; COMPUTE_MAXS
      // recomputes stack and local sizes but not stack map frames, which visitEnd therefore writes
      // by hand.
      final ClassWriter cw = new ClassWriter(cr, ClassWriter.COMPUTE_MAXS);

      ClassVisitor ca = new ClassVisitorMethodAdder(Opcodes.ASM5, cw, className) {

        @Override
        public MethodVisitor visitMethod(int access, String name, String desc, String signature,
                                         String[] exceptions) {
          MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

          // contains is case-sensitive, so "call" does not match "udfCall" and that name is listed
          // separately.
          if (name.contains("call") || name.contains("initComponent") || name.contains("udfCall")) {
            mv = new LineAdapter(Opcodes.ASM5, mv, this.className, access, name, desc) {
              @Override
              public void visitLineNumber(int line, Label start) {
                // Each line is instrumented only once per class: the check asks whether this class
                // and line are already tracked, and classLineNumber records them after the call is
                // injected.
                if (!((ILinePerformanceInstrumentation)
                    Agent.getAgentInstrumentation().get("cflpi"))
                    .hasTrackedClassLineNumber(line,
                        this.className)) {

                  // The original line entry is written first so that the injected call is
                  // attributed to that same source line.
                  super.visitLineNumber(line, start);

                  // set the current line
                  this.mv.visitVarInsn(25, 0);
                  // The line becomes the int argument of the __setLineNumber call on the page
                  // instance.
                  this.mv.visitLdcInsn(new Integer(line));
                  this.mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, this.className, "__setLineNumber", "(I)V", false);

                  ((ILinePerformanceInstrumentation) Agent.getAgentInstrumentation()
                      .get("cflpi"))
                      .classLineNumber(line,
                          this.className);

                }
              }
            };
          }

          return mv;

        }

        @Override
        public void visitEnd() {

          // cv is the next visitor in the chain, the ClassWriter, so the new method is added
          // directly to the output class.
          MethodVisitor mv = cv.visitMethod(Opcodes.ACC_PUBLIC, "__setLineNumber", "(I)V", null, null);

          mv.visitCode();
          Label l0 = new Label();
          Label l1 = new Label();
          Label l2 = new Label();
          // Both handlers cover the same range, l0 to l1: Exception jumps to l2 and Error to l3,
          // and each prints the stack trace and falls through to the return at l4, so nothing
          // thrown while reporting escapes into the page.
          mv.visitTryCatchBlock(l0, l1, l2, "java/lang/Exception");
          Label l3 = new Label();
          mv.visitTryCatchBlock(l0, l1, l3, "java/lang/Error");
          mv.visitLabel(l0);
          mv.visitLineNumber(264, l0);
          mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/valbevan/fusionreactor/agent/Agent",
              "getAgentInstrumentation",
              "()Lcom/valbevan/fusionreactor/agent/AgentInstrumentation;", false);
          mv.visitLdcInsn("cflpi");
          mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL,
              "com/valbevan/fusionreactor/agent/AgentInstrumentation", "get",
              "(Ljava/lang/String;)Ljava/lang/Object;", false);
          mv.visitTypeInsn(Opcodes.CHECKCAST,
              "com/valbevan/fusionreactor/plugin/coldfusion/lineperformance/ILinePerformanceInstrumentation");
          // ILOAD is used unqualified because ClassVisitorMethodAdder implements Opcodes.
          mv.visitVarInsn(ILOAD, 1);
          mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Integer", "valueOf",
              "(I)Ljava/lang/Integer;", false);
          // The class's internal name is embedded as a constant string argument.
          mv.visitLdcInsn(className);
          mv.visitVarInsn(Opcodes.ALOAD, 0);
          // getPageSource is invoked on the instrumented class itself, and its result's toString
          // supplies the page text argument.
          mv.visitMethodInsn(Opcodes.INVOKESPECIAL, className, "getPageSource",
              "()Llucee/runtime/PageSource;", false);
          mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "toString",
              "()Ljava/lang/String;",
              false);
          // The timestamp is pushed last to match the (Integer, String, String, long) descriptor
          // of setCurrentLineNo.
          mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/System", "nanoTime", "()J", false);
          mv.visitMethodInsn(Opcodes.INVOKEINTERFACE,
              "com/valbevan/fusionreactor/plugin/coldfusion/lineperformance/ILinePerformanceInstrumentation",
              "setCurrentLineNo",
              "(Ljava/lang/Integer;Ljava/lang/String;Ljava/lang/String;J)V", true);
          mv.visitLabel(l1);
          mv.visitLineNumber(274, l1);
          Label l4 = new Label();
          mv.visitJumpInsn(Opcodes.GOTO, l4);
          mv.visitLabel(l2);
          mv.visitLineNumber(267, l2);
          // Each handler entry has the same locals as the method start plus the caught throwable
          // on the stack, hence F_SAME1 with one stack item.
          mv.visitFrame(Opcodes.F_SAME1, 0, null, 1,
              new Object[]{"java/lang/Exception"});
          mv.visitVarInsn(Opcodes.ASTORE, 2);
          Label l5 = new Label();
          mv.visitLabel(l5);
          mv.visitLineNumber(269, l5);
          mv.visitVarInsn(Opcodes.ALOAD, 2);
          mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Exception", "printStackTrace",
              "()V", false);
          Label l6 = new Label();
          mv.visitLabel(l6);
          mv.visitLineNumber(274, l6);
          mv.visitJumpInsn(Opcodes.GOTO, l4);
          mv.visitLabel(l3);
          mv.visitLineNumber(271, l3);
          mv.visitFrame(Opcodes.F_SAME1, 0, null, 1, new Object[]{"java/lang/Error"});
          mv.visitVarInsn(Opcodes.ASTORE, 2);
          Label l7 = new Label();
          mv.visitLabel(l7);
          mv.visitLineNumber(273, l7);
          mv.visitVarInsn(Opcodes.ALOAD, 2);
          mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Error", "printStackTrace",
              "()V", false);
          mv.visitLabel(l4);
          mv.visitLineNumber(275, l4);
          mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
          mv.visitInsn(Opcodes.RETURN);
          Label l8 = new Label();
          mv.visitLabel(l8);
          // Slot 2 holds the Exception and the Error in disjoint ranges, so both local variable
          // entries reuse it.
          mv.visitLocalVariable("e", "Ljava/lang/Exception;", null, l5, l6, 2);
          mv.visitLocalVariable("e", "Ljava/lang/Error;", null, l7, l4, 2);
          mv.visitLocalVariable("this", Type.getObjectType(className).toString(), null, l0,
              l8, 0);
          mv.visitLocalVariable("line", "I", null, l0, l8, 1);
          // The zero sizes are recomputed by the COMPUTE_MAXS writer.
          mv.visitMaxs(0, 0);
          mv.visitEnd();

        }
      };

      // Flags of 0 keep debug information; SKIP_DEBUG would drop the visitLineNumber events that
      // drive the instrumentation.
      cr.accept(ca, 0);

      // The ".cft" suffix becomes part of the dump file name: "a/b/x$cf" is written as
      // "<dir>/a.b.x$cf.cft.class".
      saveClass(className + ".cft", cw.toByteArray());

      return cw.toByteArray();

    } catch (Throwable t) {
      // Any Throwable is printed and null returned, so the class loads unmodified.
      t.printStackTrace();
    }

    return null;

  }


  /**
   * Java form of the method that visitEnd generates into each transformed class: report the line
   * with a nanoTime stamp, catching Exception and Error separately and printing their stack
   * traces.
   */
  public void __setLineNumber( int line) {
    try {
      ((ILinePerformanceInstrumentation)
          Agent.getAgentInstrumentation().get("cflpi"))
          .setCurrentLineNo(line, "className",
              this.getPageSource().toString(),
              System.nanoTime());
    } catch (Exception e) {
      e.printStackTrace();
    } catch (Error e) {
      e.printStackTrace();
    }
  }

  private PageSource getPageSource() {
    return null;
  }

  /**
   * Carries the class name into the anonymous visitor, and implements Opcodes so opcode constants
   * can be used unqualified in its subclasses.
   */
  public class ClassVisitorMethodAdder extends ClassVisitor implements Opcodes {

    public String className = null;

    public ClassVisitorMethodAdder(int api, ClassVisitor cv, String className) {
      super(api, cv);
      this.className = className;
    }
  }


  private void saveClass(String className, byte[] byteArray) {
    try {
      // The class bytes are written only when the fragentdispath system property names a
      // directory; slashes in the name become dots.
      if (System.getProperty("fragentdispath") != null) {
        FileOutputStream fos = new FileOutputStream(System.getProperty("fragentdispath")
            + "/" + className.replace('/', '.') + ".class");
        fos.write(byteArray);
        fos.close();
      }
    } catch (IOException ie) {
      ie.printStackTrace();
    }
  }

  /**
   * AdviceAdapter subclass that carries the class name so the overridden visitLineNumber can
   * target the generated __setLineNumber method of the class being transformed.
   */
  private class LineAdapter extends AdviceAdapter {
    public String className = null;

    protected LineAdapter(int api, MethodVisitor mv, String className, int access, String name, String desc) {
      super(api, mv, access, name, desc);
      this.className = className;
    }
  }


  @Override
  public boolean isActive() {
    // Defaults to inactive, so Transformers.addActive registers it only when the properties map
    // its canonical class name to true.
    return false;
  }


}
