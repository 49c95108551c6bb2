/*
 * Rewrites compiled ColdFusion classes so that each source line in their runPage, runFunction and
 * _factor methods first calls a generated __setLineNumber(int). That method reports the line,
 * class name, current page path and System.nanoTime to the instrumentation registered as cflpi.
 * transform filters on the class name, then streams the class through ASM: the anonymous
 * ClassVisitorMethodAdder wraps matching methods in a LineAdapter that injects the calls, and its
 * visitEnd appends __setLineNumber. cflpi records which lines are handled, keyed by line and class
 * name. isActive reports false.
 */
package com.valbevan.fusionreactor.agent.transformer;

import coldfusion.filter.FusionContext;

import com.valbevan.fusionreactor.agent.Agent;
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

public class ColdFusionLinePerformanceTransformer implements ITransformer {
	
	public ColdFusionLinePerformanceTransformer() {
	}
	
	@Override
	public boolean isActive() {
		return false;
	}
	
	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
			byte[] classfileBuffer) throws IllegalClassFormatException {
		
		try {
			
			// Example: cfindex2ecfm1234 starts with cf and contains 2ecfm, so it passes; cfutil
			// holds neither substring, and its null result leaves the class as loaded.
			if(className == null || !className.startsWith("cf") 
					|| (!className.contains("2ecfm") && !className.contains("2ecfc")) ) {
				return null;
			}
			
			if (System.getProperty("__FR_AGENT_DEBUG") != null) {
				FusionLoggerServiceHook.getLogger().log("pointcuts", "ColdFusionLinePerformanceTransformer : " + className);
			}
			
			ClassReader cr = new ClassReader(classfileBuffer);
			// Passing the reader lets ASM copy unchanged methods as they are; COMPUTE_MAXS
			// recomputes stack and local sizes, but stack map frames are not computed and are
			// written by hand below.
			ClassWriter cw = new ClassWriter(cr, ClassWriter.COMPUTE_MAXS);
			ClassVisitor ca = new ClassVisitorMethodAdder(Opcodes.ASM5, cw, className) {
				
				@Override
				public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
					MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
					// Any other method, constructors included, goes to the class writer untouched.
					if (name.equals("runFunction") || name.equals("runPage") || name.startsWith("_factor")) {
						
						return new LineAdapter(Opcodes.ASM5, mv, this.className, access, name, desc) {
							@Override
							public void visitLineNumber(int line, Label start) {
								// The check here and the record below take only the line and class
								// name, so the call is injected for a line only when cflpi does
								// not already report it for this class, whatever method it is in.
								// It is placed just after the line entry, so it runs before that
								// line's own code.
								if( !((ILinePerformanceInstrumentation)Agent.getAgentInstrumentation().get("cflpi")).hasTrackedClassLineNumber(line, this.className)) {
									super.visitLineNumber(line, start);
									//push this
									mv.visitVarInsn(Opcodes.ALOAD, 0);
									//push linenumber
									mv.visitLdcInsn(new Integer(line));
									// Leaves this and then the int on the stack, matching the (I)V
									// descriptor; this relies on local 0 holding this.
									mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, this.className, "__setLineNumber", "(I)V", false);
									
									//record the line as tracked
									((ILinePerformanceInstrumentation)Agent.getAgentInstrumentation().get("cflpi")).classLineNumber(line, this.className);
								}
							}
						};
					} else {
						return mv;
					}
				}
				
				// Generates the __setLineNumber(int) method shown below into the visited class.
				@Override
				public void visitEnd() {
					// Locals are this in slot 0, line in slot 1 and the long nanoTime in slots 2
					// and 3; both handlers reuse slot 2 for the caught throwable.
					MethodVisitor mv = cv.visitMethod(Opcodes.ACC_PUBLIC + Opcodes.ACC_FINAL
							, "__setLineNumber", "(I)V", null, null);
					mv.visitCode();
					Label l0 = new Label();
					Label l1 = new Label();
					Label l2 = new Label();
					// The Exception and Error handlers cover the same range, l0 to l1; each stores
					// and discards what it caught and jumps to the single return at l5.
					mv.visitTryCatchBlock(l0, l1, l2, "java/lang/Exception");
					Label l3 = new Label();
					mv.visitTryCatchBlock(l0, l1, l3, "java/lang/Error");
					mv.visitLabel(l0);
					mv.visitLineNumber(146, l0);
					mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/System", "nanoTime", "()J", false);
					mv.visitVarInsn(Opcodes.LSTORE, 2);
					Label l4 = new Label();
					mv.visitLabel(l4);
					mv.visitLineNumber(147, l4);
					mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/valbevan/fusionreactor/agent/Agent", "getAgentInstrumentation", "()Lcom/valbevan/fusionreactor/agent/AgentInstrumentation;", false);
					mv.visitLdcInsn("cflpi");
					mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/valbevan/fusionreactor/agent/AgentInstrumentation", "get", "(Ljava/lang/String;)Ljava/lang/Object;", false);
					mv.visitTypeInsn(Opcodes.CHECKCAST, "com/valbevan/fusionreactor/plugin/coldfusion/lineperformance/ILinePerformanceInstrumentation");
					mv.visitVarInsn(Opcodes.ILOAD, 1);
					// The int is boxed because setCurrentLineNo takes an Integer; class name, page
					// path and nanoTime then follow in descriptor order.
					mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Integer", "valueOf", "(I)Ljava/lang/Integer;", false);
					// The real internal class name is pushed as a constant.
					mv.visitLdcInsn(this.className);
					mv.visitMethodInsn(Opcodes.INVOKESTATIC, "coldfusion/filter/FusionContext", "getCurrent", "()Lcoldfusion/filter/FusionContext;", false);
					mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "coldfusion/filter/FusionContext", "getPagePath", "()Ljava/lang/String;", false);
					mv.visitVarInsn(Opcodes.LLOAD, 2);
					mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "com/valbevan/fusionreactor/plugin/coldfusion/lineperformance/ILinePerformanceInstrumentation", "setCurrentLineNo", "(Ljava/lang/Integer;Ljava/lang/String;Ljava/lang/String;J)V", true);
					mv.visitLabel(l1);
					mv.visitLineNumber(157, l1);
					Label l5 = new Label();
					mv.visitJumpInsn(Opcodes.GOTO, l5);
					mv.visitLabel(l2);
					mv.visitLineNumber(150, l2);
					// At each handler the locals match the method entry and the stack holds only
					// the caught exception.
					mv.visitFrame(Opcodes.F_SAME1, 0, null, 1, new Object[] {"java/lang/Exception"});
					mv.visitVarInsn(Opcodes.ASTORE, 2);
					Label l6 = new Label();
					mv.visitLabel(l6);
					mv.visitLineNumber(157, l6);
					mv.visitJumpInsn(Opcodes.GOTO, l5);
					mv.visitLabel(l3);
					mv.visitLineNumber(154, l3);
					mv.visitFrame(Opcodes.F_SAME1, 0, null, 1, new Object[] {"java/lang/Error"});
					mv.visitVarInsn(Opcodes.ASTORE, 2);
					mv.visitLabel(l5);
					mv.visitLineNumber(158, l5);
					mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
					mv.visitInsn(Opcodes.RETURN);
					Label l7 = new Label();
					mv.visitLabel(l7);
					mv.visitLocalVariable("nanoTime", "J", null, l4, l1, 2);
					mv.visitLocalVariable("this", Type.getObjectType(this.className).toString(), null, l0, l7, 0);
					mv.visitLocalVariable("line", "I", null, l0, l7, 1);
					mv.visitMaxs(0, 0);
					mv.visitEnd();
					
				}
				
			};
			// Flags 0 keep debug attributes; without line number entries visitLineNumber is never
			// called and nothing is injected.
			cr.accept(ca, 0);
			// Dumped only when fragentdispath is set, e.g. as cfindex2ecfm1234.cft.class.
			saveClass(className + ".cft", cw.toByteArray());
			return cw.toByteArray();
		} catch (Throwable t) {
		}
		// Reached for filtered names and after any Throwable; null leaves the class unchanged.
		return null;
	}
	
	/********************************************************************/
	/* Template of the method generated into transformed classes */
	public final void __setLineNumber(int line) {
		try {
			long nanoTime = System.nanoTime();
			((ILinePerformanceInstrumentation)Agent.getAgentInstrumentation().get("cflpi")).setCurrentLineNo(line, "className", FusionContext.getCurrent().getPagePath(), nanoTime);  
		} catch(Exception e) {
			//must catch
		} catch (Error err) {
			//must catch
		}
		
	}
	/********************************************************************/
	
	public class ClassVisitorMethodAdder extends ClassVisitor implements Opcodes {
		/**
		 * Internal name with slashes, as given to transform; it is the owner of the injected
		 * invokevirtual and the type of the generated this local.
		 */
		public String className = null;
		
		public ClassVisitorMethodAdder(int api, ClassVisitor cv, String className) {
			super(api, cv);
			this.className = className;
		}
	}
	
	private class LineAdapter extends AdviceAdapter {
		/**
		 * Carries the class name into the anonymous subclass's visitLineNumber, which targets
		 * __setLineNumber on that class.
		 */
		public String className = null;

		protected LineAdapter(int api, MethodVisitor mv, String className, int access, String name, String desc) {
			super(api, mv, access, name, desc);
			this.className = className;
		}
		
	}
	
	/********************************************************************/
	
	/**
	 * Writes the class bytes to the directory named by the fragentdispath
	 * system property, if set. For testing and debugging.
	 */
	private void saveClass(String className, byte[] byteArray) {
		// The file name replaces each slash with a dot and appends .class; an IOException is
		// printed and otherwise ignored.
		FileOutputStream fos;
		try {
			if (System.getProperty("fragentdispath") != null) {
				fos = new FileOutputStream(System.getProperty("fragentdispath") + "/" + className.replace('/', '.') + ".class");
				fos.write(byteArray);
				fos.close();
			}
		} catch (IOException ie) {
			ie.printStackTrace();
		}
	}
}
