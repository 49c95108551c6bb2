/*
 * Rewrites JRun's JRunInvokerChain.invokeNext(HttpServletRequest, HttpServletResponse) so that,
 * before its original body, it checks the request for a __FusionReactor_handled attribute.
 * classMatches and matches select that one class and method, and getAdapter supplies an
 * AdviceAdapter that injects the check at method entry and adds nothing at exit. When the
 * attribute is set and the current WorkerThread's filter index is not below the size of the chain
 * vector, the injected code pops the thread's filter target and returns early; otherwise the
 * original body runs unchanged.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.Label;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.commons.AdviceAdapter;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

public class JRunInvokerChainPointCut extends AbstractPointCut {
   public JRunInvokerChainPointCut() {
   }

   public boolean isActive() {
      return true;
   }

   public Object getAdapter(ClassNode aClassNode, MethodVisitor aMethodVisitor, String aMethodClass, int aAccess, String aName, String aDesc) {
      return new AdviceAdapter(458752, aMethodVisitor, aAccess, aName, aDesc) {
         public int connectionIndex;
         public int adviceIndex;

         protected void onMethodExit(int opcode) {
         }

         // When the request is already handled and the worker thread has reached the end of the
         // filter chain, pop the filter target and return without invoking the next element.
         protected void onMethodEnter() {
            // Local 1 is the request parameter, since local 0 is the chain instance; a null
            // attribute jumps straight to the original body.
            this.mv.visitVarInsn(25, 1);
            this.mv.visitLdcInsn("__FusionReactor_handled");
            this.mv.visitMethodInsn(185, "javax/servlet/http/HttpServletRequest", "getAttribute", "(Ljava/lang/String;)Ljava/lang/Object;");
            Label endIfLabel = new Label();
            this.mv.visitJumpInsn(198, endIfLabel);
            // Runs the original body while the worker thread's filter index is below the size of
            // this chain's filter vector, since nothing emitted here changes either value.
            Label whileLabel = new Label();
            this.mv.visitLabel(whileLabel);
            this.mv.visitMethodInsn(184, "java/lang/Thread", "currentThread", "()Ljava/lang/Thread;");
            this.mv.visitTypeInsn(192, "jrunx/scheduler/WorkerThread");
            this.mv.visitMethodInsn(182, "jrunx/scheduler/WorkerThread", "getFilterIndex", "()I");
            this.mv.visitVarInsn(25, 0);
            this.mv.visitFieldInsn(180, "jrun/servlet/JRunInvokerChain", "chain", "Ljava/util/Vector;");
            this.mv.visitMethodInsn(182, "java/util/Vector", "size", "()I");
            this.mv.visitJumpInsn(161, endIfLabel);
            this.mv.visitMethodInsn(184, "java/lang/Thread", "currentThread", "()Ljava/lang/Thread;");
            this.mv.visitTypeInsn(192, "jrunx/scheduler/WorkerThread");
            this.mv.visitMethodInsn(182, "jrunx/scheduler/WorkerThread", "popFilterTarget", "()Ljava/lang/Object;");
            // Discards the popped target and returns, so the rest of invokeNext does not run.
            this.mv.visitInsn(87);
            this.mv.visitInsn(177);
            this.mv.visitLabel(endIfLabel);
         }
      };
   }

   public boolean classMatches(String aClassName,
         ClassReader aClassReader,
         Class<?> aClassBeingRedefined,
         ClassLoader aClassLoader) {
      // Compared in the JVM internal slash form; a null name never matches.
      return aClassName != null && aClassName.equals("jrun/servlet/JRunInvokerChain");
   }

   public boolean matches(ClassLoader aClassLoader, ClassReader aClassReader, Class<?> clazz, String aClassName, int aAccess, String aMethodName, String aMethodDesc, String aSignature, String[] aExceptions) {
      // Both name and descriptor must match, so any other invokeNext overload is left untouched.
      if ("invokeNext".equals(aMethodName) && "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V".equals(aMethodDesc)) {
         return true;
      }
      return false;
   }
}
