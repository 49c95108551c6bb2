/*
 * Diverts servlet filter chain calls into `FusionReactorStaticFilter`. Matched classes name
 * `javax/servlet/FilterChain` among their own interfaces, and the matched method is
 * `doFilter(ServletRequest, ServletResponse)`. Code is injected at method entry. If the request
 * has no `"__FusionReactor"` attribute, the code sets it to `Boolean.TRUE`, passes request,
 * response and the chain to the static filter, and returns at once. If the attribute is already
 * present, the original body runs. Because the attribute is set before the static call, a later
 * `doFilter` on the same request takes the original path. `isActive` reports false.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.Label;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.commons.AdviceAdapter;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

import java.util.Arrays;

public class FilterChainPointCut extends AbstractPointCut
{
	@Override
	public boolean classMatches( String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader )
	{
		// just looking for the interface
		if( classReader.getInterfaces().length > 0 && Arrays.asList( classReader.getInterfaces() ).contains( "javax/servlet/FilterChain" ) )
			return true;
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
		if( "doFilter".equals( name ) && "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V".equals( desc ) )
			return true;
		return false;
	}

	@Override public Object getAdapter( final ClassNode classNode,
										final MethodVisitor methodVisitor,
										final String className,
										final int access,
										final String name,
										final String desc )
	{
		return new AdviceAdapter( Opcodes.ASM5, methodVisitor, access, name, desc )
		{
			@Override protected void onMethodEnter()
			{
				Label l0 = new Label();
				mv.visitLabel( l0 );
				// In this instance method, slot 0 is the chain (`this`), slot 1 the request and
				// slot 2 the response.
				mv.visitVarInsn( Opcodes.ALOAD, 1 );
				mv.visitLdcInsn( "__FusionReactor" );
				mv.visitMethodInsn( Opcodes.INVOKEINTERFACE, "javax/servlet/ServletRequest", "getAttribute", "(Ljava/lang/String;)Ljava/lang/Object;" );
				Label l1 = new Label();
				// A non-null attribute means the request was already seen. The jump goes to `l1`,
				// which is placed last, i.e. at the start of the original body.
				mv.visitJumpInsn( Opcodes.IFNONNULL, l1 );
				Label l2 = new Label();
				mv.visitLabel( l2 );
				mv.visitVarInsn( Opcodes.ALOAD, 1 );
				mv.visitLdcInsn( "__FusionReactor" );
				mv.visitInsn( Opcodes.ICONST_1 );
				// Boxes the constant 1 as `Boolean.valueOf(true)` to use as the attribute value.
				mv.visitMethodInsn( Opcodes.INVOKESTATIC, "java/lang/Boolean", "valueOf", "(Z)Ljava/lang/Boolean;" );
				mv.visitMethodInsn( Opcodes.INVOKEINTERFACE, "javax/servlet/ServletRequest", "setAttribute", "(Ljava/lang/String;Ljava/lang/Object;)V" );
				Label l3 = new Label();
				mv.visitLabel( l3 );
				mv.visitVarInsn( Opcodes.ALOAD, 1 );
				mv.visitVarInsn( Opcodes.ALOAD, 2 );
				// The push order (request, response, chain) matches the three-`Object` descriptor
				// of the static `doFilter`.
				mv.visitVarInsn( Opcodes.ALOAD, 0 );

				mv.visitMethodInsn( Opcodes.INVOKESTATIC,
									"com/valbevan/fusionreactor/agent/filter/FusionReactorStaticFilter",
									"doFilter",
									"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)V" );
				Label l4 = new Label();
				mv.visitLabel( l4 );
				// Plain `RETURN` suits the void descriptor, and on this path the original body
				// never executes.
				mv.visitInsn( Opcodes.RETURN );
				mv.visitLabel( l1 );
			}
		};
	}

	@Override public boolean isActive()
	{
		return false;
	}

}
