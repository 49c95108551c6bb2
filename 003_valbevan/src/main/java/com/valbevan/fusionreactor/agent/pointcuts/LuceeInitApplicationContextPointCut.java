/*
 * Passes the Lucee application name to the application naming service each time
 * PageContextImpl.initApplicationContext runs. On entry, the adapter builds an eight-element
 * Object array: pointcut class name, target, method name, descriptor, a one-element array holding
 * getApplicationContext().getName(), the pointcut properties, the class, and the boxed access
 * flags. It passes this array to the agent's InvocationHandler and keeps the returned advice in a
 * new local. All of that runs inside a try/catch that prints any Throwable, so the original body
 * always runs. The advice from getAdvice reads the name back from element 4 of its arguments and
 * updates the naming service only when the name is non-empty.
 */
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
 * Advice on the initApplicationContext method of
 * lucee.runtime.PageContextImpl
 *
 */
public class LuceeInitApplicationContextPointCut extends AbstractPointCut {

	@Override
	public Object getAdapter(ClassNode cn, MethodVisitor methodVisitor, String className, int access,
							 String name, String desc) {
		// Passing this pointcut lets the adapter embed its class name and properties as constants
		// in the generated code.
		return new MyAdviceAdapter(cn, Opcodes.ASM5, methodVisitor, className, access, name, desc, this);

	}

	/**
	 * Emits the entry code only and relies on AdviceAdapter for local allocation, boxing and array
	 * helpers. Its five labels delimit a single try/catch region around the call that fetches the
	 * advice.
	 */
	public class MyAdviceAdapter extends AdviceAdapter {

		int adviceIndex;
		int returnValueIndex;
		int throwableIndex;

		private String name;

		private String desc;

		private IPointCut pointCut;

		private int access;

		Label tryLabel = new Label();
		Label endTryLabel = new Label();
		Label catchTypeLabel = new Label();
		Label catchHandler = new Label();
		Label tryCatchFinished = new Label();

		private String className;

		private ClassNode classNode;

		public MyAdviceAdapter(ClassNode cn, int opcode, MethodVisitor methodVisitor, String className,
							   int access, String name, String desc, IPointCut pointCut) {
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

			// Storage for Advice object
			adviceIndex = newLocal(Type.getType("Ljava/lang/reflect/InvocationHandler;"));
			mv.visitInsn(Opcodes.ACONST_NULL);
			// Storing null before the try gives the slot a defined value on the path through the
			// catch handler.
			storeLocal(adviceIndex);

			// wrap advice enter in a try catch.

			mv.visitTryCatchBlock(tryLabel, endTryLabel, catchTypeLabel, "java/lang/Throwable");
			mv.visitLabel(tryLabel);

			// adviceIndex =
			// com.valbevan.fusionreactor.FusionReactorAgentBean.getFusionReactorAgent().invoke(null,
			// params)
			// new Object[]{"NAME",target,methodName,desc,get_plugin_args
			{
				// Target Instance
				mv.visitMethodInsn(
						INVOKESTATIC,
						ClassUtil.getInternalName(ClassUtil.getFusionReactorAgentBeanClass()),
						"getFusionReactorAgent",
						"()Ljava/lang/reflect/InvocationHandler;");
				// The two nulls fill invoke's proxy and Method parameters. The agent handler is
				// the receiver, and the array built next becomes the third argument.
				mv.visitInsn(Opcodes.ACONST_NULL);

				// Args

				// new Object[]{..}
				mv.visitInsn(Opcodes.ACONST_NULL);

				// arr.length()
				push(8);

				// new Object[] {}
				Type arrayType = Type.getObjectType("java/lang/Object");
				newArray(arrayType);

				// arr[0] = Pointcut
				dup();
				push(0);
				// The name is read at instrumentation time and embedded as a string constant, so
				// it names the pointcut class, not the instrumented class.
				mv.visitLdcInsn(pointCut.getClass().getCanonicalName());
				arrayStore(arrayType);

				// arr[1] == target
				dup();
				push(1);
				// A static method has no this, so element 1 is null in that case.
				if ((access & Opcodes.ACC_STATIC) != 0) {
					// target is null
					mv.visitInsn(Opcodes.ACONST_NULL);
				} else {
					// target is this
					loadThis();
				}
				arrayStore(arrayType);

				// arr[2] = method
				dup();
				push(2);
				mv.visitLdcInsn(name);
				arrayStore(arrayType);

				// arr[3] = desc
				dup();
				push(3);
				mv.visitLdcInsn(desc);
				arrayStore(arrayType);

				// arr[4] = new Object[]{ getApplicationContext().getName() }
				dup();
				push(4);
				mv.visitInsn(Opcodes.ICONST_1);
				mv.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Object");
				mv.visitInsn(Opcodes.DUP);
				mv.visitInsn(Opcodes.ICONST_0);
				// Slot 0 is assumed to be the PageContextImpl instance. matches accepts every
				// initApplicationContext without checking its descriptor or the static flag. If
				// getApplicationContext returns null, the resulting NullPointerException is caught
				// below and adviceIndex stays null.
				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKEVIRTUAL,
						"lucee/runtime/PageContextImpl",
						"getApplicationContext",
						"()Llucee/runtime/listener/ApplicationContext;",
						false);
				mv.visitMethodInsn(INVOKEINTERFACE,
						"lucee/runtime/listener/ApplicationContext",
						"getName",
						"()Ljava/lang/String;",
						true);
				// AASTORE fills inner[0] and leaves the earlier DUP of the inner array on the
				// stack, and arrayStore then puts that array into outer[4].
				mv.visitInsn(Opcodes.AASTORE);
				arrayStore(arrayType);

				// arr[5] = POINTCUT.getProperties()
				dup();
				push(5);
				// loadArray emits null for properties that are null or empty, so element 5 is then
				// null, not an empty array.
				loadArray(pointCut.getProperties());
				arrayStore(arrayType);

				// arr[6] = Class<?>
				dup();
				push(6);

				// ASM encodes V1_1 with its minor version in the high bits, so its value does not
				// compare below V1_5 and needs its own test. Class-file versions before 49 cannot
				// LDC a class constant, which is why Class.forName is used for them.
				if (classNode.version == Opcodes.V1_1 || classNode.version < Opcodes.V1_5) {
					// To support compile targets below 1.5
					// We can't specify the type of this
					mv.visitLdcInsn(ClassUtil.getExternalName(className));
					// forName runs on every call, and a lookup failure is handled by the
					// surrounding catch like any other Throwable.
					mv.visitMethodInsn(INVOKESTATIC, "java/lang/Class", "forName",
							"(Ljava/lang/String;)Ljava/lang/Class;");
				} else {
					// Load the class constant directly
					mv.visitLdcInsn(Type.getObjectType(className));
				}

				arrayStore(arrayType);

				// arr[7] = access
				dup();
				push(7);

				push(access);
				// valueOf boxes the int constant into an Integer. For example, an access of 1
				// (public) is stored as Integer 1.
				valueOf(Type.INT_TYPE);
				arrayStore(arrayType);

			}

			mv.visitMethodInsn(INVOKEINTERFACE,
					"java/lang/reflect/InvocationHandler",
					"invoke",
					"(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;");
			// A result that is not an InvocationHandler makes this cast throw, and the catch below
			// handles that too.
			mv.visitTypeInsn(Opcodes.CHECKCAST, "java/lang/reflect/InvocationHandler");
			mv.visitVarInsn(ASTORE, adviceIndex); // store the advice

			mv.visitLabel(endTryLabel);
			// On success the GOTO skips the handler, so the stack trace is printed only when
			// something between tryLabel and endTryLabel threw.
			mv.visitJumpInsn(Opcodes.GOTO, tryCatchFinished);
			mv.visitLabel(catchTypeLabel);
			// This local is allocated while the handler is emitted and is written only on the
			// exception path.
			throwableIndex = newLocal(Type.getType("Ljava/lang/Throwable;"));
			storeLocal(throwableIndex); // store throwable

			mv.visitLabel(catchHandler);
			loadLocal(throwableIndex);
			mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Throwable", "printStackTrace",
					"()V"); // Print stack trace

			mv.visitLabel(tryCatchFinished);

		}

		/**
		 * Load a constant array onto the stack
		 *
		 * @param objectarray
		 */
		protected void loadArray(Object[] objectarray) {
			// A null array and an empty array both produce null, so code that reads the array must
			// handle null.
			if (objectarray == null) {
				// No params
				visitInsn(Opcodes.ACONST_NULL);
			} else if (objectarray.length == 0) {
				visitInsn(Opcodes.ACONST_NULL);
			} else {
				// arr.length()
				push(objectarray.length);

				// new Object[] {}
				Type arrayType = Type.getObjectType("java/lang/Object");
				newArray(arrayType);

				// arr[i]..
				for (int i = 0; i < objectarray.length; i++) {
					// arr[i] = objectarray[i]
					dup();
					push(i);

					if (objectarray[i] == null) {
						visitInsn(Opcodes.ACONST_NULL);
					} else {
						// Each non-null element is emitted as an LDC, so it must be a constant
						// type that LDC accepts, such as a String or a number.
						visitLdcInsn(objectarray[i]);
					}

					box(arrayType);

					arrayStore(arrayType);
				}

			}

		}

	}

	@Override
	public AbstractAdvice getAdvice(Object[] arguments) {
		return new AbstractAdvice(arguments) {

			@Override
			public void start(Object[] arguments) {
				try {
					// Any wrong layout, for example a non-array element 4 or a short array, throws
					// here and is silently swallowed by the catch.
					String name = (String) ((Object[]) arguments[4])[0];

					// A null or empty name leaves the current application name unchanged.
					if (name != null && name.length() > 0)
						ServiceRegistry.getApplicationNamingService()
								.updateApplicationName(name, ApplicationName.Source.APPLICATION);
				} catch (Throwable t) {

				}
			}
		};
	}

	@Override
	public boolean classMatches(String className, ClassReader classReader,
								Class<?> classBeingRedefined, ClassLoader loader) {
		if (className != null && className.equals("lucee/runtime/PageContextImpl"))
			return true;
		return false;
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz,
						   String className, int access, String name, String desc, String signature,
						   String[] exceptions) {
		// Matching uses the name alone, so every overload of initApplicationContext is
		// instrumented.
		if ("initApplicationContext".equals(name))
			return true;

		return false;
	}

	@Override
	public boolean isActive() {
		return true;
	}

}
