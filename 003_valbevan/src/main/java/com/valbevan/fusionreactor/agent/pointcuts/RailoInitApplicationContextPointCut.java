package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.apm.transit.txn.ApplicationName;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.service.ServiceRegistry;
import com.valbevan.fusionreactor.agent.utils.ClassUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.Label;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.Type;
import com.valbevan.fusionreactor.ext.asm.commons.AdviceAdapter;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

/**
 * Reports the Railo application name to the naming service whenever
 * PageContextImpl.initApplicationContext runs.
 */
public class RailoInitApplicationContextPointCut extends AbstractPointCut {

	@Override
	public Object getAdapter(final ClassNode cn, final MethodVisitor methodVisitor, final String className, final int access, final String name, final String desc) {
		return new MyAdviceAdapter(cn, Opcodes.ASM5, methodVisitor, className, access, name, desc, this);
	}

	/**
	 * Emits two guarded attempts at the advice call, the second using an alternate
	 * ApplicationContext interface package, so either Railo layout works.
	 */
	public class MyAdviceAdapter extends AdviceAdapter {



		private int access;
		private String name;
		private String desc;
		private IPointCut pointCut;
		private String className;
		private ClassNode classNode;

		public MyAdviceAdapter(ClassNode cn, int opcode, MethodVisitor methodVisitor,
			String className, int access, String name, String desc, IPointCut pointCut) {
			super(opcode, methodVisitor, access, name, desc);
			this.classNode = cn;
			this.className = className;
			this.access = access;
			this.name = name;
			this.desc = desc;
			this.pointCut = pointCut;
		}

		@Override
		protected void onMethodEnter() {

			Label tryLabel = new Label();
			Label endTryLabel = new Label();
			Label catchTypeLabel = new Label();
			Label catchHandler = new Label();
			Label tryCatchFinished = new Label();

			mv.visitTryCatchBlock(tryLabel, endTryLabel, catchTypeLabel, "java/lang/Throwable");
			mv.visitLabel(tryLabel);

			// Push the advice to the stack
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, ClassUtil.getInternalName(ClassUtil.getFusionReactorAgentBeanClass()), "getFusionReactorAgent",
				"()Ljava/lang/reflect/InvocationHandler;");

			// proxy and method are null
			mv.visitInsn(Opcodes.ACONST_NULL);
			mv.visitInsn(Opcodes.ACONST_NULL);

			// Build array of same size as number of arguments
			int arraySize = 8;
			push(arraySize);

			// create object array
			Type arrayType = Type.getObjectType("java/lang/Object");
			newArray(arrayType);

			// array[0]
			dup();
			push(0);
			mv.visitLdcInsn(pointCut.getClass().getCanonicalName());
			arrayStore(arrayType);

			// array[1] - the 'this' for the method
			dup();
			push(1);
			// Push this onto the stack if we are not static.
			if ((access & ACC_STATIC) != 0) {
				mv.visitInsn(Opcodes.ACONST_NULL);
			} else {
				loadThis();
			}
			arrayStore(arrayType);

			// array[2] - the method name
			dup();
			push(2);
			mv.visitLdcInsn(name);
			arrayStore(arrayType);

			// array[3] - the method signature
			dup();
			push(3);
			mv.visitLdcInsn(desc);
			arrayStore(arrayType);

			// array[4] - arguments, holding the application name
			dup();
			push(4);

			// Builds a one-element array whose element 0 is
			// getApplicationContext().getName() on local 0, the PageContextImpl instance.
			mv.visitInsn(Opcodes.ICONST_1);
			mv.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Object");
			mv.visitInsn(Opcodes.DUP);
			mv.visitInsn(Opcodes.ICONST_0);

			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "railo/runtime/PageContextImpl", "getApplicationContext",
				"()Lrailo/runtime/listener/ApplicationContext;", false);
			mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "railo/runtime/listener/ApplicationContext", "getName",
				"()Ljava/lang/String;", true);
			mv.visitInsn(Opcodes.AASTORE);

			arrayStore(arrayType);

			// array[5] - properties
			dup();
			push(5);
			loadArray(pointCut.getProperties());
			arrayStore(arrayType);


			// array[6] - the class
			dup();
			push(6);
			// Class literals through LDC need class file version 1.5 or later; older classes fall
			// back to Class.forName on the dotted name.
			if (classNode.version != Opcodes.V1_1 && classNode.version >= Opcodes.V1_5) {
				// Java version is 1.5 or higher
				mv.visitLdcInsn(Type.getObjectType(className));
			} else {
				mv.visitLdcInsn(ClassUtil.getExternalName(className));
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Class", "forName", "(Ljava/lang/String;)Ljava/lang/Class;");
			}

			arrayStore(arrayType);

			// array[7] - the access
			dup();
			push(7);
			push(access);
			// Box the value based on the supplied Type
			valueOf(Type.INT_TYPE);
			arrayStore(arrayType);

			mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "java/lang/reflect/InvocationHandler", "invoke",
					"(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;");
			mv.visitTypeInsn(Opcodes.CHECKCAST, "java/lang/reflect/InvocationHandler");
			mv.visitInsn(Opcodes.POP);

			mv.visitLabel(endTryLabel);
			mv.visitJumpInsn(Opcodes.GOTO, tryCatchFinished);
			// The first attempt's exception is discarded, and control falls into the second
			// attempt; on success the GOTO skips the whole second block.
			mv.visitLabel(catchTypeLabel);
			mv.visitInsn(Opcodes.POP);
			mv.visitLabel(catchHandler);

			// Fall back to the older ApplicationContext type
			Label tryLabel2 = new Label();
			Label endTryLabel2 = new Label();
			Label catchTypeLabel2 = new Label();
			Label catchHandler2 = new Label();
			Label tryCatchFinished2 = new Label();

			mv.visitTryCatchBlock(tryLabel2, endTryLabel2, catchTypeLabel2,
					"java/lang/Throwable");
			mv.visitLabel(tryLabel2);

			// Push the advice to the stack
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, ClassUtil.getInternalName(ClassUtil.getFusionReactorAgentBeanClass()), "getFusionReactorAgent",
					"()Ljava/lang/reflect/InvocationHandler;");

			// proxy and method are null
			mv.visitInsn(Opcodes.ACONST_NULL);
			mv.visitInsn(Opcodes.ACONST_NULL);

			// Build array of same size as number of arguments
			arraySize = 8;
			push(arraySize);

			// create object array
			arrayType = Type.getObjectType("java/lang/Object");
			newArray(arrayType);

			// array[0]
			dup();
			push(0);
			mv.visitLdcInsn(pointCut.getClass().getCanonicalName());
			arrayStore(arrayType);

			// array[1] - the 'this' for the method
			dup();
			push(1);
			// Push this onto the stack if we are not static.
			if ((access & ACC_STATIC) != 0) {
				mv.visitInsn(Opcodes.ACONST_NULL);
			} else {
				loadThis();
			}
			arrayStore(arrayType);

			// array[2] - the method name
			dup();
			push(2);
			mv.visitLdcInsn(name);
			arrayStore(arrayType);

			// array[3] - the method signature
			dup();
			push(3);
			mv.visitLdcInsn(desc);
			arrayStore(arrayType);

			// array[4] - arguments, holding the application name
			dup();
			push(4);

			mv.visitInsn(Opcodes.ICONST_1);
			mv.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Object");
			mv.visitInsn(Opcodes.DUP);
			mv.visitInsn(Opcodes.ICONST_0);

			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "railo/runtime/PageContextImpl", "getApplicationContext",
				"()Lrailo/runtime/util/ApplicationContext;", false);
			mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "railo/runtime/util/ApplicationContext", "getName",
				"()Ljava/lang/String;", true);
			mv.visitInsn(Opcodes.AASTORE);

			arrayStore(arrayType);

			// array[5] - properties
			dup();
			push(5);
			loadArray(pointCut.getProperties());
			arrayStore(arrayType);


			// array[6] - the class
			dup();
			push(6);
			if (classNode.version != Opcodes.V1_1 && classNode.version >= Opcodes.V1_5) {
				// Java version is 1.5 or higher
				mv.visitLdcInsn(Type.getObjectType(className));
			} else {
				mv.visitLdcInsn(ClassUtil.getExternalName(className));
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Class", "forName", "(Ljava/lang/String;)Ljava/lang/Class;");
			}

			arrayStore(arrayType);

			// array[7] - the access
			dup();
			push(7);
			push(access);
			// Box the value based on the supplied Type
			valueOf(Type.INT_TYPE);
			arrayStore(arrayType);

			mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "java/lang/reflect/InvocationHandler", "invoke",
					"(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;");
			mv.visitTypeInsn(Opcodes.CHECKCAST, "java/lang/reflect/InvocationHandler");
			mv.visitInsn(Opcodes.POP);

			mv.visitLabel(endTryLabel2);
			mv.visitJumpInsn(Opcodes.GOTO, tryCatchFinished2);
			mv.visitLabel(catchTypeLabel2);
			mv.visitLabel(catchHandler2);
			// The caught Throwable is still on the stack here, so printStackTrace consumes it.
			mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Throwable", "printStackTrace", "()V");
			mv.visitLabel(tryCatchFinished2);
		
			mv.visitLabel(tryCatchFinished);
		}


		/**
		 * Pushes a new Object[] copy of the given constants, or null for a null or empty array;
		 * each non-null element must be a type LDC accepts.
		 */
		protected void loadArray(Object[] objectarray)
		{
			if (objectarray == null)
			{
				this.visitInsn(Opcodes.ACONST_NULL);
				return;
			}

			if (objectarray.length == 0)
			{
				visitInsn(Opcodes.ACONST_NULL);
				return;
			}

			push(objectarray.length);
			Type arrayType = Type.getObjectType("java/lang/Object");
			newArray(arrayType);

			for (int i = 0; i < objectarray.length; i++)
			{
				dup();
				push(i);

				if (objectarray[i] == null)
				{
					this.visitInsn(Opcodes.ACONST_NULL);
				}
				else
				{
					visitLdcInsn(objectarray[i]);
				}

				box(arrayType);

				arrayStore(arrayType);
			}
		}
	}

	@Override
	public AbstractAdvice getAdvice(Object[] arguments) {
		return new AbstractAdvice(arguments) {
			@Override
			public void start(Object[] arguments) {
				try {
					// Slot 4 holds the one-element array built in bytecode, so element 0 is the
					// application name; empty or null names are ignored.
					Object[] argsArray = (Object[]) arguments[4];
					String name = (String) argsArray[0];
					if (name != null && name.length() > 0) {
						ServiceRegistry.getApplicationNamingService().updateApplicationName(name, ApplicationName.Source.APPLICATION);
					}
				} catch (Throwable t) {
				}
			}
		};
	}

	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
		if (className != null &&
				(
				className.equals("railo/runtime/PageContextImpl")
				)
				) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature,
						   String[] exceptions) {
		return "initApplicationContext".equals(name);
	}

	@Override
	public boolean isActive() {
		return true;
	}
}
