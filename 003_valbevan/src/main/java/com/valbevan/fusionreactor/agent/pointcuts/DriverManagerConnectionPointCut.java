/*
 * Applies the same connection wrapping to `java.sql.DriverManager` only. Every method named
 * `getConnection` gets a call to `StaticWrapper.getConnection` before each normal return, so the
 * `Connection` being returned is swapped for that call's result. `isActive` reports false.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.commons.AdviceAdapter;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

public class DriverManagerConnectionPointCut extends AbstractPointCut
{

	@Override
	public boolean classMatches( String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader )
	{

		if( "java/sql/DriverManager".equals( className ) )
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean matches( ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions )
	{
		// The descriptor is not checked, so every `getConnection` overload in `DriverManager` is
		// rewritten.
		if( "getConnection".equals( name ) )
			return true;

		return false;
	}

	@Override
	public Object getAdapter( final ClassNode classNode, MethodVisitor mv, final String className, final int access, final String name, final String desc )
	{
		return new AdviceAdapter( Opcodes.ASM5, mv, access, name, desc )
		{
			@Override
			public void onMethodExit( final int opcode )
			{
				// Throwing exits are skipped because the stack then holds the exception, not a
				// `Connection`.
				if( opcode != Opcodes.ATHROW )
				{
					mv.visitMethodInsn( Opcodes.INVOKESTATIC, "com/valbevan/fusionreactor/jdbc/StaticWrapper", "getConnection", "(Ljava/sql/Connection;)Ljava/sql/Connection;" );
				}
			}
		};
	}

	@Override
	public boolean isActive()
	{
		return false;
	}
}
