/*
 * Rewrites the JRun security filter's authenticate(String, ServletRequest, ServletResponse) method
 * so that, before its own body runs, a request or response the agent has wrapped is swapped back
 * for the object inside it. classMatches selects the one class, matches selects the one method by
 * name and descriptor, and getAdapter returns an ASM AdviceAdapter whose onMethodEnter emits that
 * prologue. The injected code calls a no-argument method on the wrapper by reflection and
 * overwrites the parameter slot with the result, so the original body sees the inner object.
 * isActive returns true, so the pointcut is always enabled.
 */
package com.valbevan.fusionreactor.agent.pointcuts.jrun;

import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.Label;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.commons.AdviceAdapter;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

public class StandardSecurityFilterPointCut extends AbstractPointCut {

	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
		// The comparison uses the internal slash-separated class name, so only a className given
		// in that form matches.
		if ("jrun/servlet/security/StandardSecurityFilter".equals(className)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className,
				   int access, String name, String desc, String signature, String[] exceptions) {
		if ("authenticate".equals(name)) {
			// Name and descriptor must both match, so overloads of authenticate with other
			// parameter lists are left unchanged.
			if ("(Ljava/lang/String;Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)Z".equals(desc)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Object getAdapter(ClassNode cv, MethodVisitor mv, String className, int access, String methodName,
			String methodDesc) {
		// The code emitted in onMethodEnter is placed at the start of the method body, ahead of
		// the original instructions.
		return new AdviceAdapter(Opcodes.ASM5, mv, access, methodName, methodDesc) {

			// Unwraps FusionReactor-wrapped request (local 2) and response (local 3) before authentication
			@Override
			protected void onMethodEnter() {
					Label l0 = new Label();
			        Label l1 = new Label();
			        Label l2 = new Label();
			        // Both try-catch ranges are declared before any of their labels is visited,
			        // which ASM requires; l0 to l1 guards the request unwrap with handler l2, and
			        // l3 to l4 guards the response unwrap with handler l5.
			        this.mv.visitTryCatchBlock(l0, l1, l2, "java/lang/Exception");
			        Label l3 = new Label();
			        Label l4 = new Label();
			        Label l5 = new Label();
			        this.mv.visitTryCatchBlock(l3, l4, l5, "java/lang/Exception");
			        Label l6 = new Label();
			        this.mv.visitLabel(l6);
			        this.mv.visitLineNumber(23, l6);
			        // Slot 2 is the ServletRequest parameter when slot 0 holds this and slot 1 the
			        // String; a request that is already a jrun ForwardRequest jumps straight to
			        // the response step at l7.
			        this.mv.visitVarInsn(Opcodes.ALOAD, 2);
			        this.mv.visitTypeInsn(Opcodes.INSTANCEOF, "jrun/servlet/ForwardRequest");
			        Label l7 = new Label();
			        this.mv.visitJumpInsn(Opcodes.IFNE, l7);
			        this.mv.visitLabel(l0);
			        this.mv.visitLineNumber(27, l0);
			        this.mv.visitVarInsn(Opcodes.ALOAD, 2);
			        this.mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
			        this.mv.visitLdcInsn("_getFusionReactorWrappedRequest");
			        this.mv.visitInsn(Opcodes.ICONST_0);
			        this.mv.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Class");
			        // Looks up _getFusionReactorWrappedRequest on the request's runtime class with
			        // an empty parameter-type array, meaning the no-argument method;
			        // getDeclaredMethod only finds it if that class declares it itself, not if it
			        // is inherited.
			        this.mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getDeclaredMethod", "(Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;", false);
			        // Slot 4 is scratch space, holding the Method here and the caught exception in
			        // the handler.
			        this.mv.visitVarInsn(Opcodes.ASTORE, 4);
			        Label l8 = new Label();
			        this.mv.visitLabel(l8);
			        this.mv.visitLineNumber(29, l8);
			        this.mv.visitVarInsn(Opcodes.ALOAD, 4);
			        this.mv.visitJumpInsn(Opcodes.IFNULL, l1);
			        Label l9 = new Label();
			        this.mv.visitLabel(l9);
			        this.mv.visitLineNumber(31, l9);
			        this.mv.visitVarInsn(Opcodes.ALOAD, 4);
			        this.mv.visitInsn(Opcodes.ICONST_1);
			        // setAccessible(true) lets the call go through even when the method is not
			        // public.
			        this.mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/reflect/Method", "setAccessible", "(Z)V", false);
			        Label l10 = new Label();
			        this.mv.visitLabel(l10);
			        this.mv.visitLineNumber(32, l10);
			        this.mv.visitVarInsn(Opcodes.ALOAD, 4);
			        this.mv.visitVarInsn(Opcodes.ALOAD, 2);
			        // A null argument array invokes the method with no arguments; the result is
			        // cast to ServletRequest and written back into slot 2, replacing the parameter
			        // for the rest of the method.
			        this.mv.visitInsn(Opcodes.ACONST_NULL);
			        this.mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/reflect/Method", "invoke", "(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;", false);
			        this.mv.visitTypeInsn(Opcodes.CHECKCAST, "javax/servlet/ServletRequest");
			        this.mv.visitVarInsn(Opcodes.ASTORE, 2);
			        this.mv.visitLabel(l1);
			        this.mv.visitLineNumber(38, l1);
			        // The success path jumps over the handler to the response step.
			        this.mv.visitJumpInsn(Opcodes.GOTO, l7);
			        this.mv.visitLabel(l2);
			        this.mv.visitLineNumber(35, l2);
			        // Handler entry: the exception on the stack is stored in slot 4 and printed,
			        // then control falls through to l7, so a failed unwrap leaves the original
			        // request in place and authentication still runs.
			        this.mv.visitVarInsn(Opcodes.ASTORE, 4);
			        Label l11 = new Label();
			        this.mv.visitLabel(l11);
			        this.mv.visitLineNumber(37, l11);
			        this.mv.visitVarInsn(Opcodes.ALOAD, 4);
			        this.mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Exception", "printStackTrace", "()V", false);
			        this.mv.visitLabel(l7);
			        this.mv.visitLineNumber(41, l7);
			        // The same sequence repeats for the response in slot 3: it is skipped for a
			        // JRunResponse, uses _getFusionReactorWrappedResponse and ends at l12.
			        this.mv.visitVarInsn(Opcodes.ALOAD, 3);
			        this.mv.visitTypeInsn(Opcodes.INSTANCEOF, "jrun/servlet/JRunResponse");
			        Label l12 = new Label();
			        this.mv.visitJumpInsn(Opcodes.IFNE, l12);
			        this.mv.visitLabel(l3);
			        this.mv.visitLineNumber(45, l3);
			        this.mv.visitVarInsn(Opcodes.ALOAD, 3);
			        this.mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
			        this.mv.visitLdcInsn("_getFusionReactorWrappedResponse");
			        this.mv.visitInsn(Opcodes.ICONST_0);
			        this.mv.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Class");
			        this.mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getDeclaredMethod", "(Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;", false);
			        this.mv.visitVarInsn(Opcodes.ASTORE, 4);
			        Label l13 = new Label();
			        this.mv.visitLabel(l13);
			        this.mv.visitLineNumber(47, l13);
			        this.mv.visitVarInsn(Opcodes.ALOAD, 4);
			        this.mv.visitJumpInsn(Opcodes.IFNULL, l4);
			        Label l14 = new Label();
			        this.mv.visitLabel(l14);
			        this.mv.visitLineNumber(49, l14);
			        this.mv.visitVarInsn(Opcodes.ALOAD, 4);
			        this.mv.visitInsn(Opcodes.ICONST_1);
			        this.mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/reflect/Method", "setAccessible", "(Z)V", false);
			        Label l15 = new Label();
			        this.mv.visitLabel(l15);
			        this.mv.visitLineNumber(50, l15);
			        this.mv.visitVarInsn(Opcodes.ALOAD, 4);
			        this.mv.visitVarInsn(Opcodes.ALOAD, 3);
			        this.mv.visitInsn(Opcodes.ACONST_NULL);
			        this.mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/reflect/Method", "invoke", "(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;", false);
			        this.mv.visitTypeInsn(Opcodes.CHECKCAST, "javax/servlet/ServletResponse");
			        this.mv.visitVarInsn(Opcodes.ASTORE, 3);
			        this.mv.visitLabel(l4);
			        this.mv.visitLineNumber(56, l4);
			        this.mv.visitJumpInsn(Opcodes.GOTO, l12);
			        this.mv.visitLabel(l5);
			        this.mv.visitLineNumber(53, l5);
			        // A failure here likewise prints its trace and falls through to l12, keeping
			        // the original response.
			        this.mv.visitVarInsn(Opcodes.ASTORE, 4);
			        Label l16 = new Label();
			        this.mv.visitLabel(l16);
			        this.mv.visitLineNumber(55, l16);
			        this.mv.visitVarInsn(Opcodes.ALOAD, 4);
			        this.mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Exception", "printStackTrace", "()V", false);
			        this.mv.visitLabel(l12);
			        // These debug entries name slot 4 as m or e over the ranges where each holds;
			        // they only give debuggers names and do not change behaviour.
			        this.mv.visitLocalVariable("m", "Ljava/lang/reflect/Method;", null, l8, l1, 4);
			        this.mv.visitLocalVariable("e", "Ljava/lang/Exception;", null, l11, l7, 4);
			        this.mv.visitLocalVariable("m", "Ljava/lang/reflect/Method;", null, l13, l4, 4);
			        this.mv.visitLocalVariable("e", "Ljava/lang/Exception;", null, l16, l12, 4);
				
			}
		};
	}

	@Override
	public boolean isActive() {
		return true;
	}

}
