/*
 * Adds an early-return guard at the start of JRunInvokerChain.invokeNext(HttpServletRequest,
 * HttpServletResponse) and adds nothing at exit. classMatches picks the class by its internal
 * name, matches picks the method by name and descriptor, and getAdapter returns an AdviceAdapter
 * whose onMethodEnter emits the guard. The guard first reads a request attribute. If that
 * attribute is present and the worker thread's filter index has reached the size of the chain
 * vector, it pops the thread's filter target and returns without running the original body.
 * isActive returns true, so the pointcut is always active.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.Label;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.commons.AdviceAdapter;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

public class JRunInvokerChainPointCut extends AbstractPointCut {

	@Override
	public Object getAdapter(ClassNode cv, MethodVisitor mv, String className, int accessp,
							 String namep, String descp) {
		return new AdviceAdapter(Opcodes.ASM5, mv, accessp, namep, descp) {
			public int adviceIndex;
			public int connectionIndex;

			@Override
			protected void onMethodEnter() {
				// If the __FusionReactor_handled attribute is set on the request, pop the filter
				// target and return early; otherwise run the method as usual
				mv.visitVarInsn(Opcodes.ALOAD, 1);
				mv.visitLdcInsn("__FusionReactor_handled");
				mv.visitMethodInsn(Opcodes.INVOKEINTERFACE,
						"javax/servlet/http/HttpServletRequest", "getAttribute",
						"(Ljava/lang/String;)Ljava/lang/Object;");
				Label endIfLabel = new Label();
				// A null attribute jumps straight to the original body, so the filter index check
				// runs only for requests that carry the attribute.
				mv.visitJumpInsn(Opcodes.IFNULL, endIfLabel);

				Label whileLabel = new Label();
				// Runs the original body when the worker thread's filter index is below the chain
				// size, since nothing emitted here changes either value.
				mv.visitLabel(whileLabel);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Thread",
						"currentThread", "()Ljava/lang/Thread;");
				// CHECKCAST throws ClassCastException if the calling thread is not a jrunx
				// WorkerThread, so the guard must run on such a thread.
				mv.visitTypeInsn(Opcodes.CHECKCAST,
						"jrunx/scheduler/WorkerThread");
				mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "jrunx/scheduler/WorkerThread",
						"getFilterIndex", "()I");
				mv.visitVarInsn(Opcodes.ALOAD, 0);
				mv.visitFieldInsn(Opcodes.GETFIELD, "jrun/servlet/JRunInvokerChain",
						"chain", "Ljava/util/Vector;");
				mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/util/Vector",
						"size", "()I");
				// IF_ICMPLT jumps to the body when filterIndex < size. For example, index 2 with
				// size 3 runs the body, while index 3 with size 3 falls through to the pop and
				// return.
				mv.visitJumpInsn(Opcodes.IF_ICMPLT, endIfLabel);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Thread",
						"currentThread", "()Ljava/lang/Thread;");
				mv.visitTypeInsn(Opcodes.CHECKCAST,
						"jrunx/scheduler/WorkerThread");
				mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "jrunx/scheduler/WorkerThread",
						"popFilterTarget", "()Ljava/lang/Object;");
				// The popped filter target is discarded, and a bare RETURN is valid here because
				// invokeNext returns void.
				mv.visitInsn(Opcodes.POP);
				mv.visitInsn(Opcodes.RETURN);

				mv.visitLabel(endIfLabel);
			}

			@Override
			protected void onMethodExit(int opCode) {
			}
		};
	}

	@Override
	public boolean classMatches(String className, ClassReader classReader,
								Class<?> classBeingRedefined, ClassLoader loader) {
		if (className != null && className.equals("jrun/servlet/JRunInvokerChain"))
			return true;
		return false;
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz,
						   String className, int access, String name, String desc, String signature,
						   String[] exceptions) {
		if ("invokeNext".equals(name)
				&& "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V"
				.equals(desc)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isActive() {
		return true;
	}
}
