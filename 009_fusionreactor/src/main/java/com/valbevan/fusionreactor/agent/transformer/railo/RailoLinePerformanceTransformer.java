/*
 * Rewrites Railo page classes so that source lines in their call, initComponent and udfCall
 * methods report themselves to the line-performance instrumentation registered under "cflpi".
 * transform reads the class into a ClassNode and replays it through an anonymous
 * ClassVisitorMethodAdder into a ClassLoaderAwareClassWriter. Matching methods are wrapped in a
 * LineAdapter, which inserts this.__setLineNumber(line) after each line number the instrumentation
 * has not yet recorded for the class. visitEnd then appends __setLineNumber, which passes the
 * line, class name, page source text and System.nanoTime() to setCurrentLineNo. The same "cflpi"
 * object is read while the class is transformed and again when the rewritten code runs.
 */
package com.valbevan.fusionreactor.agent.transformer.railo;

import com.valbevan.fusionreactor.agent.Agent;
import com.valbevan.fusionreactor.agent.transformer.ClassLoaderAwareClassWriter;
import com.valbevan.fusionreactor.agent.transformer.ITransformer;
import com.valbevan.fusionreactor.agent.utils.TransformerUtils;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.ClassVisitor;
import com.valbevan.fusionreactor.ext.asm.ClassWriter;
import com.valbevan.fusionreactor.ext.asm.Label;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.Type;
import com.valbevan.fusionreactor.ext.asm.commons.AdviceAdapter;
import com.valbevan.fusionreactor.ext.asm.commons.JSRInlinerAdapter;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;
import com.valbevan.fusionreactor.plugin.coldfusion.lineperformance.ILinePerformanceInstrumentation;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

import railo.runtime.PageSource;

public class RailoLinePerformanceTransformer implements ITransformer {

	/**
	 * Holds only the owning class name, so the anonymous subclass in transform can emit calls
	 * whose owner is the class being rewritten.
	 */
	private class LineAdapter extends AdviceAdapter {
		public String className = null;

		protected LineAdapter(int api, MethodVisitor mv, String owner, int access, String name, String desc) {
			super(api, mv, access, name, desc);
			this.className = owner;
		}
	}

	/**
	 * Keeps the internal class name; transform subclasses it anonymously to inject calls into
	 * methods and to add __setLineNumber at the end.
	 */
	public class ClassVisitorMethodAdder extends ClassVisitor implements Opcodes {

		public String className = null;

		/**
		 * @param cv
		 */
		public ClassVisitorMethodAdder(int api, ClassVisitor cv, String className) {
			super(api, cv);
			this.className = className;
		}

	}

	@Override
	public boolean isActive() {
		return false;
	}

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer)
			throws IllegalClassFormatException {
		try {

			// Returning null from a ClassFileTransformer tells the JVM to keep the original bytes.
			if(className == null) {
				return null;
			}

			// Only internal names ending in "$cf" are rewritten; "a/b/index_cfm$cf" passes, while
			// "a/b/Helper" returns null.
			if(!className.endsWith("$cf")) {
				return null;
			}

			if(FusionLoggerServiceHook.FR_DEBUG) {
				FusionLoggerServiceHook.getLogger().log("pointcuts", "RailoLinePerformanceTransformer : " + className);
			}

			ClassReader cr = new ClassReader(classfileBuffer);
			ClassNode classNode = new ClassNode();

			// ASM flag 8 expands frames when frames may be recomputed, and flag 4 skips them
			// otherwise.
			if(TransformerUtils.COMPUTE_FRAMES) {
				cr.accept(classNode, 8);
			} else {
				cr.accept(classNode, 4);
			}

			// V1_1 is excluded explicitly because ASM encodes it with a minor version in its high
			// bits, which makes it compare larger than later versions.
			boolean computeFrames = classNode.version != Opcodes.V1_1 && classNode.version >= TransformerUtils.COMPUTE_ON_CLASS_VERSION;

			ClassWriter cw = new ClassLoaderAwareClassWriter((TransformerUtils.COMPUTE_FRAMES || computeFrames) ? ClassWriter.COMPUTE_FRAMES : ClassWriter.COMPUTE_MAXS, loader);
			ClassVisitorMethodAdder va = new ClassVisitorMethodAdder(Opcodes.ASM5, cw, className) {

				@Override
				public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
					MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
					// Matching uses contains, so a name such as "callPage" also qualifies.
					if(name.contains("call") || name.contains("initComponent") || name.contains("udfCall")) {
						mv = new LineAdapter(Opcodes.ASM5, mv, className, access, name, desc) {

							@Override
							public void visitLineNumber(int line, Label start) {
								// A line is instrumented only the first time it is seen for this
								// class; classLineNumber records it afterwards, so a repeat of the
								// same line is left alone.
								if(!((ILinePerformanceInstrumentation) Agent.getAgentInstrumentation().get("cflpi")).hasTrackedClassLineNumber(line, className)) {
									super.visitLineNumber(line, start);

									this.mv.visitVarInsn(ALOAD, 0);
									this.mv.visitLdcInsn(new Integer(line));
									// The target method is added to this same class by visitEnd,
									// so the call resolves once the class is written.
									this.mv.visitMethodInsn(INVOKEVIRTUAL, className, "__setLineNumber", "(I)V", false);

									((ILinePerformanceInstrumentation) Agent.getAgentInstrumentation().get("cflpi")).classLineNumber(line, className);
								}
							}

						};
					}
					// JSRInlinerAdapter inlines JSR/RET subroutines, which ASM's frame computation
					// cannot handle, so it wraps the method only when frames are computed.
					if(TransformerUtils.COMPUTE_FRAMES || computeFrames) {
						mv = new JSRInlinerAdapter(mv, access, name, desc, signature, exceptions);
					}
					return mv;
				}

				@Override
				public void visitEnd() {
					// Written straight to cv, so this visitor's own visitMethod does not wrap the
					// added method.
					MethodVisitor umv = cv.visitMethod(Opcodes.ACC_PUBLIC, "__setLineNumber", "(I)V", null, null);
					umv.visitCode();
					Label startLabel = new Label();
					Label endLabel = new Label();
					Label label2 = new Label();
					Label label3 = new Label();

					// Both handlers cover the whole body, so a failure in the lookup or the cast
					// prints a stack trace instead of leaving the page code.
					umv.visitTryCatchBlock(startLabel, endLabel, label2, "java/lang/Exception");
					umv.visitTryCatchBlock(startLabel, endLabel, label3, "java/lang/Error");
					umv.visitLabel(startLabel);
					umv.visitLineNumber(170, startLabel);
					umv.visitMethodInsn(INVOKESTATIC, "com/valbevan/fusionreactor/agent/Agent", "getAgentInstrumentation",
							"()Lcom/valbevan/fusionreactor/agent/AgentInstrumentation;", false);
					umv.visitLdcInsn("cflpi");
					umv.visitMethodInsn(INVOKEVIRTUAL, "com/valbevan/fusionreactor/agent/AgentInstrumentation", "get",
							"(Ljava/lang/String;)Ljava/lang/Object;", false);
					umv.visitTypeInsn(CHECKCAST, "com/valbevan/fusionreactor/plugin/railo/RailoLinePerformanceInstrumentation");
					umv.visitVarInsn(ILOAD, 1);
					umv.visitMethodInsn(INVOKESTATIC, "java/lang/Integer", "valueOf", "(I)Ljava/lang/Integer;", false);
					umv.visitLdcInsn(className);
					umv.visitVarInsn(ALOAD, 0);
					// The page source comes from the class's own getPageSource, invoked with
					// INVOKESPECIAL, and its toString text identifies the page.
					umv.visitMethodInsn(INVOKESPECIAL, className, "getPageSource", "()Lrailo/runtime/PageSource;", false);
					umv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "toString", "()Ljava/lang/String;", false);
					umv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "nanoTime", "()J", false);
					umv.visitMethodInsn(INVOKEVIRTUAL, "com/valbevan/fusionreactor/plugin/railo/RailoLinePerformanceInstrumentation", "setCurrentLineNo",
							"(Ljava/lang/Integer;Ljava/lang/String;Ljava/lang/String;J)V", false);
					umv.visitLabel(endLabel);
					umv.visitLineNumber(180, endLabel);
					Label label6 = new Label();
					umv.visitJumpInsn(GOTO, label6);
					umv.visitLabel(label2);
					umv.visitLineNumber(173, label2);
					// Frames are given by hand: at each handler entry the caught object is the
					// single stack item, and F_SAME at the merge point has an empty stack.
					umv.visitFrame(Opcodes.F_SAME1, 0, null, 1, new Object[] { "java/lang/Exception" });
					umv.visitVarInsn(ASTORE, 2);
					Label label7 = new Label();
					umv.visitLabel(label7);
					umv.visitLineNumber(175, label7);
					umv.visitVarInsn(ALOAD, 2);
					umv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Exception", "printStackTrace", "()V", false);
					Label label8 = new Label();
					umv.visitLabel(label8);
					umv.visitLineNumber(180, label8);
					umv.visitJumpInsn(GOTO, label6);
					umv.visitLabel(label3);
					umv.visitLineNumber(177, label3);
					umv.visitFrame(Opcodes.F_SAME1, 0, null, 1, new Object[] { "java/lang/Error" });
					umv.visitVarInsn(ASTORE, 2);
					Label label9 = new Label();
					umv.visitLabel(label9);
					umv.visitLineNumber(179, label9);
					umv.visitVarInsn(ALOAD, 2);
					umv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Error", "printStackTrace", "()V", false);
					umv.visitLabel(label6);
					umv.visitLineNumber(181, label6);
					umv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
					umv.visitInsn(RETURN);
					Label label10 = new Label();
					umv.visitLabel(label10);
					umv.visitLocalVariable("e", "Ljava/lang/Exception;", null, label7, label8, 2);
					umv.visitLocalVariable("e", "Ljava/lang/Error;", null, label9, label6, 2);
					umv.visitLocalVariable("this", Type.getObjectType(className).toString(), null, startLabel, label10, 0);
					umv.visitLocalVariable("line", "I", null, startLabel, label10, 1);
					// Zero is acceptable here because the writer is created with COMPUTE_MAXS or
					// COMPUTE_FRAMES, both of which recompute stack and locals.
					umv.visitMaxs(0, 0);
					umv.visitEnd();
				}

			};

			classNode.accept(va);

			// toByteArray is called twice, so the bytes are built once for the dump and once for
			// the return value.
			saveClass(className + ".cft", cw.toByteArray());

			return cw.toByteArray();

		} catch (Throwable t) {
			// Any Throwable is printed and null is returned, so the class loads unchanged.
			t.printStackTrace();
		}
		return null;
	}

	private PageSource getPageSource() {
		return null;
	}

	private void saveClass(String className, byte[] byteArray) {
		try {
			// A file is written only when fragentdispath is set; "a/b/X$cf.cft" becomes
			// "a.b.X$cf.cft.class" in that directory.
			if(System.getProperty("fragentdispath") != null) {
				FileOutputStream fos = new FileOutputStream(System.getProperty("fragentdispath") + "/" + className.replace('/', '.') + ".class");
				fos.write(byteArray);
				fos.close();
			}
		} catch (IOException ie) {
			ie.printStackTrace();
		}
	}
}
