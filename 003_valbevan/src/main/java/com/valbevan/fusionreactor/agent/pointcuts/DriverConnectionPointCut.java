/*
 * Rewrites JDBC driver classes so that each connection they hand out passes through
 * `StaticWrapper.getConnection`. `classMatches` accepts a class only if it names `java/sql/Driver`
 * among its own interfaces and is neither `java/sql/Connection` nor under `com/valbevan/`.
 * `matches` then narrows the rewrite to `connect(String, Properties)`. The adapter inserts a
 * static call before every normal return. That call takes the returned `Connection` from the stack
 * and pushes its own result, so callers receive the wrapper's return value. `isActive` reports
 * false.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.commons.AdviceAdapter;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

import java.util.Arrays;

public class DriverConnectionPointCut extends AbstractPointCut
{

	@Override
	public boolean classMatches( String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader )
	{
		// The null check must come first because `startsWith` would throw on a null name.
		if( className != null && !"java/sql/Connection".equals( className ) && !className.startsWith( "com/valbevan/" ) )
		{
			// `ClassReader.getInterfaces` lists only the interfaces this class file declares
			// itself, so a driver that inherits `Driver` from a superclass does not match.
			if( classReader.getInterfaces().length > 0 && Arrays.asList( classReader.getInterfaces() ).contains( "java/sql/Driver" ) )
				return true;
		}
		return false;
	}

	@Override
	public boolean matches( ClassLoader classLoader,
							ClassReader classReader,
							Class<?> clazz,
							String className,
							int access,
							String name,
							String desc,
							String signature,
							String[] exceptions )
	{
		if( "connect".equals( name ) && "(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;".equals( desc ) )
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
				// On a normal `ARETURN` the `Connection` is on top of the stack and becomes the
				// static call's argument. On `ATHROW` the top is the exception, so no call is
				// inserted.
				if( opcode != Opcodes.ATHROW )
				{
					mv.visitMethodInsn( Opcodes.INVOKESTATIC,
										"com/valbevan/fusionreactor/jdbc/StaticWrapper",
										"getConnection",
										"(Ljava/sql/Connection;)Ljava/sql/Connection;" );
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
