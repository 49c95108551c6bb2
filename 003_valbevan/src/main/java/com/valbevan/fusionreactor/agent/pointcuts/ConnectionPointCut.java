/*
 * Rewrites DataSource getConnection methods so the Connection they return passes through
 * StaticWrapper.getConnection before reaching the caller. classMatches takes classes whose
 * bytecode directly lists javax/sql/DataSource among their interfaces. It leaves out null names,
 * java/sql/Connection and the agent's own com/valbevan/ classes. matches takes only the
 * no-argument getConnection returning Connection, and isActive returns false.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.commons.AdviceAdapter;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

import java.util.Arrays;

/**
 * This point cut passes the java.sql.Connection returned by {@code DataSource.getConnection()} through the JDBC instrumentation wrapper.
 * 
 */
public class ConnectionPointCut extends AbstractPointCut
{

	/* (non-Javadoc)
	 * @see com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut#classMatches(java.lang.String, com.valbevan.fusionreactor.ext.asm.ClassReader, java.lang.Class, java.lang.ClassLoader)
	 */
	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader)
	{
		// The agent's own classes are excluded so its code is never rewritten.
		if (className == null || "java/sql/Connection".equals(className) || className.startsWith("com/valbevan/"))
		{
			return false;
		}

		if (classReader.getInterfaces().length > 0 && Arrays.asList(classReader.getInterfaces()).contains("javax/sql/DataSource"))
		{
			return true;
		}

		return false;
	}

	/* (non-Javadoc)
	 * @see com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut#matches(java.lang.ClassLoader, com.valbevan.fusionreactor.ext.asm.ClassReader,
	 * java.lang.Class, java.lang.String, int, java.lang.String, java.lang.String, java.lang.String, java.lang.String[])
	 */
	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> classBeingRedefined, String className, int access, String name,
			String desc, String signature, String[] exceptions)
	{
		// getConnection(String, String) has a different descriptor and is left alone.
		if ("getConnection".equals(name) && "()Ljava/sql/Connection;".equals(desc))
		{
			return true;
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut#getAdapter(com.valbevan.fusionreactor.ext.asm.tree.ClassNode, com.valbevan.fusionreactor.ext.asm.MethodVisitor,
	 * java.lang.String, int, java.lang.String, java.lang.String)
	 */
	@Override
	public Object getAdapter(ClassNode cv, MethodVisitor mv, String className, int access, String name, String desc)
	{
		return new AdviceAdapter(Opcodes.ASM5, mv, access, name, desc){

			@Override
			public void onMethodExit(int opcode)
			{
				// At a normal return the returned Connection is on top of the operand stack; throw
				// exits are skipped because the top then holds the exception.
				if (opcode != ATHROW)
				{
					// Taking and returning a Connection leaves the stack shape unchanged, so the
					// original return instruction now returns the wrapped value.
					mv.visitMethodInsn(INVOKESTATIC, "com/valbevan/fusionreactor/jdbc/StaticWrapper", "getConnection",
							"(Ljava/sql/Connection;)Ljava/sql/Connection;");
				}
			}
		};
	}

	/* (non-Javadoc)
	 * @see com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut#isActive()
	 */
	@Override
	public boolean isActive()
	{
		return false;
	}

}
