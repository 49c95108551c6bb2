/*
 * Wraps the Connection returned by JDBC drivers' connect(String, Properties). classMatches picks
 * classes whose own class file lists java.sql.Driver or one of two vendor driver interfaces, and
 * excludes the agent's own packages and a few names. On entry, the adapter builds a five-element
 * array (pointcut name, target, method name, descriptor, boxed arguments). It asks the agent's
 * InvocationHandler for an advice and keeps it in a local, printing any error. At each ARETURN,
 * the returned connection is passed to that advice's invoke together with the original arguments,
 * and the result is returned instead. The invoke in getAdvice returns
 * StaticWrapper.getConnection(url, info, connection), or the unchanged connection when it is null
 * or wrapping fails.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.utils.ClassUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.Label;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.Type;
import com.valbevan.fusionreactor.ext.asm.commons.AdviceAdapter;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;
import com.valbevan.fusionreactor.jdbc.StaticWrapper;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Properties;

public class NewDriverConnectionPointCut extends AbstractPointCut {

	@Override
	public AbstractAdvice getAdvice(Object[] fromService) {
		AbstractAdvice abstractAdvice = new AbstractAdvice(fromService) {

			@Override
			public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
				try {
					// A driver returns null from connect when it does not accept the URL, and that
					// null is passed back unchanged.
					if (proxy == null)
						return proxy;
					// args holds the url and info parameters boxed at exit, and proxy holds the
					// connection the driver returned.
					return StaticWrapper.getConnection((String) args[0],
							(Properties) args[1], (Connection) proxy);
				} catch (Throwable t) {
					// TODO: log if debug on.
					return proxy;
				}
			}

		};

		return abstractAdvice;
	}

	@Override
	public boolean classMatches(String className, ClassReader classReader,
								Class<?> classBeingRedefined, ClassLoader loader) {
		// Internal names with the com/valbevan/ or coldfusion/sql/imq prefixes, and
		// java/sql/Connection itself, are never instrumented.
		if (className == null || "java/sql/Connection".equals(className)
				|| className.startsWith("com/valbevan/")
				|| className.startsWith("coldfusion/sql/imq"))
			return false;
		// Only the interfaces named in this class file are checked, so a class that gets Driver
		// through a superclass or a superinterface does not match here.
		if (classReader.getInterfaces().length > 0 && (Arrays.asList(classReader.getInterfaces())
				.contains("java/sql/Driver")
				|| Arrays.asList(classReader.getInterfaces())
						.contains("org/firebirdsql/jdbc/FirebirdDriver")
				|| Arrays.asList(classReader.getInterfaces())
						.contains("com/sybase/jdbcx/SybDriver")))
			return true;

		return false;
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz,
						   String className, int access, String name, String desc, String signature,
						   String[] exceptions) {
		/*
		 * java.sql.Connection connect(java.lang.String url,java.util.Properties info) Attempts
		 * to make a database connection to the given URL.
		 */
		if ("connect".equals(name)
				&& "(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;".equals(desc)) {
			return true;
		}

		return false;
	}

	@Override
	public Object getAdapter(ClassNode cv, MethodVisitor mv, String className, int accessp,
							 String namep, String descp) {
		return new AdviceAdapter(Opcodes.ASM5, mv, accessp, namep, descp) {

			Label connectionStart = new Label();
			Label connectionEnd = new Label();

			public int adviceIndex;
			public int connectionIndex;
			int throwableIndex;

			private String name = namep;

			private String desc = descp;

			private int access = accessp;

			Label tryLabel = new Label();
			Label endTryLabel = new Label();
			Label catchTypeLabel = new Label();
			Label catchHandler = new Label();
			Label tryCatchFinished = new Label();

			@Override
			protected void onMethodEnter() {
				// Storage for Advice object
				adviceIndex = newLocal(Type.getType("Ljava/lang/reflect/InvocationHandler;"));
				mv.visitInsn(Opcodes.ACONST_NULL);
				// Storing null before the try lets the exit code test the slot even when fetching
				// the advice failed.
				mv.visitVarInsn(Opcodes.ASTORE, adviceIndex);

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
					mv.visitInsn(Opcodes.ACONST_NULL);
					// These nulls fill invoke's proxy and Method parameters, and the array built
					// next becomes the third argument.
					mv.visitInsn(Opcodes.ACONST_NULL);

					// Args
					mv.visitInsn(Opcodes.ICONST_5);
					mv.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Object");
					mv.visitInsn(Opcodes.DUP);
					mv.visitInsn(Opcodes.ICONST_0);
					// A fresh instance is made only to read the class name, which is embedded as a
					// string constant.
					mv.visitLdcInsn(new NewDriverConnectionPointCut().getClass().getCanonicalName());
					mv.visitInsn(Opcodes.AASTORE);
					mv.visitInsn(Opcodes.DUP);
					mv.visitInsn(Opcodes.ICONST_1);

					if ((access & Opcodes.ACC_STATIC) != 0) {
						// target is null
						mv.visitInsn(Opcodes.ACONST_NULL);
					} else {
						// target is this
						loadThis();
					}
					mv.visitInsn(Opcodes.AASTORE);
					mv.visitInsn(Opcodes.DUP);
					mv.visitInsn(Opcodes.ICONST_2);
					mv.visitLdcInsn(name);
					mv.visitInsn(Opcodes.AASTORE);
					mv.visitInsn(Opcodes.DUP);
					mv.visitInsn(Opcodes.ICONST_3);
					mv.visitLdcInsn(desc);
					mv.visitInsn(Opcodes.AASTORE);

					// Get Args;

					mv.visitInsn(Opcodes.DUP);
					mv.visitInsn(Opcodes.ICONST_4);
					// loadArgArray boxes the method's parameters into an Object[]. For connect
					// that is {url, info}.
					loadArgArray();
					mv.visitInsn(Opcodes.AASTORE);

				}

				mv.visitMethodInsn(INVOKEINTERFACE,
						"java/lang/reflect/InvocationHandler",
						"invoke",
						"(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;");
				mv.visitTypeInsn(Opcodes.CHECKCAST, "java/lang/reflect/InvocationHandler");
				mv.visitVarInsn(Opcodes.ASTORE, adviceIndex); // store the advice

				mv.visitLabel(endTryLabel);
				mv.visitJumpInsn(Opcodes.GOTO, tryCatchFinished);
				mv.visitLabel(catchTypeLabel);
				throwableIndex = newLocal(Type.getType("Ljava/lang/Throwable;"));
				// The handler stores and prints the Throwable, so a failure to obtain the advice
				// never stops the driver's connect.
				mv.visitVarInsn(Opcodes.ASTORE, throwableIndex); // store throwable

				mv.visitLabel(catchHandler);
				mv.visitVarInsn(Opcodes.ALOAD, throwableIndex);
				mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Throwable", "printStackTrace",
						"()V"); // Print stack trace

				mv.visitLabel(tryCatchFinished);

			}

			@Override
			protected void onMethodExit(int opCode) {

				// Only ARETURN is handled. Exits by ATHROW pass through with nothing added.
				if (opCode != Opcodes.ARETURN) {
				} else {
					// pass the returned connection through the advice, if there is one
					connectionIndex = newLocal(Type.getType("Ljava/sql/Connection;"));
					// The returned connection is moved from the stack into a fresh local so that
					// the advice call can run and the result can be reloaded afterwards.
					mv.visitVarInsn(Opcodes.ASTORE, connectionIndex);

					mv.visitVarInsn(Opcodes.ALOAD, adviceIndex);
					Label labelEndIf = new Label();
					// With no advice, the code jumps straight to the reload, and the original
					// connection is returned.
					mv.visitJumpInsn(Opcodes.IFNULL, labelEndIf);

					mv.visitVarInsn(Opcodes.ALOAD, adviceIndex);
					// The connection goes in as invoke's proxy argument, which is what the
					// advice's invoke checks for null and wraps.
					mv.visitVarInsn(Opcodes.ALOAD, connectionIndex);

					mv.visitInsn(Opcodes.ACONST_NULL);
					loadArgArray();
					mv.visitMethodInsn(INVOKEINTERFACE,
							"java/lang/reflect/InvocationHandler",
							"invoke",
							"(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;");
					// The advice's result replaces the connection in the same local.
					mv.visitVarInsn(Opcodes.ASTORE, connectionIndex);

					mv.visitLabel(labelEndIf);

					// This reload leaves either the original or the wrapped connection on the
					// stack for the pending ARETURN.
					mv.visitVarInsn(Opcodes.ALOAD, connectionIndex);
				}

			}

			@Override
			public void visitMaxs(int stack, int locals) {
				super.visitMaxs(stack, locals);
			}
		};
	}


	@Override
	public boolean isActive() {
		// Always active, so any matching driver's connect is instrumented.
		return true;
	}

}
