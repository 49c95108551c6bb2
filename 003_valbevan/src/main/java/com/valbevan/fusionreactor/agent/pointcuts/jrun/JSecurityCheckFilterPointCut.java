/*
 * Rewrites JRun's JSecurityCheckFilter.authenticate(ServletRequest, ServletResponse) so that, on
 * entry, each argument that is not already a JRun type is replaced by an object found through
 * reflection. For the request that object comes from its own _getFusionReactorWrappedRequest
 * method, and for the response from _getFusionReactorWrappedResponse. The authentication logic
 * then runs on those objects. Request and response are handled by two matching blocks of injected
 * bytecode, each in its own try/catch for Exception. A failure prints a stack trace and leaves
 * that argument as it was, and slot 3 serves as scratch for the Method and the caught exception.
 */
package com.valbevan.fusionreactor.agent.pointcuts.jrun;

import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.Label;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.commons.AdviceAdapter;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

public class JSecurityCheckFilterPointCut extends AbstractPointCut
{
   @Override
   public boolean classMatches( String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader )
   {
      if( "jrun/servlet/security/JSecurityCheckFilter".equals( className ) )
      {
         return true;
      }
      return false;
   }

   @Override
   public boolean matches( ClassLoader classLoader, ClassReader classReader,
            Class<?> clazz, String className, int access, String name, String desc, String signature,
            String[] exceptions )
   {
      // Both the name and the exact descriptor must match, so other authenticate overloads are
      // left alone.
      if( "authenticate".equals( name ) && "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)Z".equals( desc ) )
      {
         return true;
      }
      return false;
   }

   @Override
   public Object getAdapter( ClassNode cn, MethodVisitor methodVisitor, String className, int access, String name, String desc )
   {
      return new AdviceAdapter( Opcodes.ASM5, methodVisitor, access, name, desc )
      {
         @Override
         protected void onMethodEnter()
         {
            {

               Label l0 = new Label();
               Label l1 = new Label();
               Label l2 = new Label();

               // ASM requires try/catch blocks to be declared before their labels are visited, so
               // both ranges are registered first: l0 to l1 guarded by handler l2 for the request,
               // and l3 to l4 guarded by l5 for the response.
               mv.visitTryCatchBlock( l0, l1, l2, "java/lang/Exception" );

               Label l3 = new Label();
               Label l4 = new Label();
               Label l5 = new Label();
               mv.visitTryCatchBlock( l3, l4, l5, "java/lang/Exception" );

               Label l6 = new Label();
               mv.visitLabel( l6 );
               // Attaches line numbers to the injected instructions so that stack traces from this
               // code point at them.
               mv.visitLineNumber( 20, l6 );
               // Slot 1 holds the request in this instance method, slot 0 being this; a JRun
               // ForwardRequest skips straight to the response block at l7.
               mv.visitVarInsn( ALOAD, 1 );
               mv.visitTypeInsn( INSTANCEOF, "jrun/servlet/ForwardRequest" );
               Label l7 = new Label();
               mv.visitJumpInsn( IFNE, l7 );

               mv.visitLabel( l0 );
               mv.visitLineNumber( 24, l0 );
               mv.visitVarInsn( ALOAD, 1 );
               // Looks the method up on the runtime class with no parameter types;
               // getDeclaredMethod throws NoSuchMethodException when the class does not declare
               // it, and handler l2 catches that.
               mv.visitMethodInsn( INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false );
               mv.visitLdcInsn( "_getFusionReactorWrappedRequest" );

               mv.visitInsn( ICONST_0 );
               mv.visitTypeInsn( ANEWARRAY, "java/lang/Class" );

               mv.visitMethodInsn( INVOKEVIRTUAL, "java/lang/Class", "getDeclaredMethod", "(Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;", false );
               // Slot 3 lies past this and both parameters, so it is free on entry.
               mv.visitVarInsn( ASTORE, 3 );

               Label l8 = new Label();
               mv.visitLabel( l8 );
               mv.visitLineNumber( 26, l8 );
               mv.visitVarInsn( ALOAD, 3 );
               mv.visitJumpInsn( IFNULL, l1 );

               Label l9 = new Label();
               mv.visitLabel( l9 );
               mv.visitLineNumber( 28, l9 );
               mv.visitVarInsn( ALOAD, 3 );
               mv.visitInsn( ICONST_1 );
               // setAccessible lets the call reach a method that is not public.
               mv.visitMethodInsn( INVOKEVIRTUAL, "java/lang/reflect/Method", "setAccessible", "(Z)V", false );

               Label l10 = new Label();
               mv.visitLabel( l10 );
               mv.visitLineNumber( 29, l10 );
               mv.visitVarInsn( ALOAD, 3 );
               mv.visitVarInsn( ALOAD, 1 );
               // Method.invoke accepts a null argument array for a method with no parameters.
               mv.visitInsn( ACONST_NULL );
               mv.visitMethodInsn( INVOKEVIRTUAL, "java/lang/reflect/Method", "invoke", "(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;", false );
               mv.visitTypeInsn( CHECKCAST, "javax/servlet/ServletRequest" );
               // Overwriting slot 1 replaces the parameter itself, so the rest of authenticate
               // sees the returned request.
               mv.visitVarInsn( ASTORE, 1 );
               mv.visitLabel( l1 );
               mv.visitLineNumber( 35, l1 );
               // The normal path jumps over the handler, and the handler at l2 falls through into
               // l7 after printing, so either way the response block runs next.
               mv.visitJumpInsn( GOTO, l7 );

               mv.visitLabel( l2 );
               mv.visitLineNumber( 32, l2 );
               mv.visitVarInsn( ASTORE, 3 );

               Label l11 = new Label();
               mv.visitLabel( l11 );
               mv.visitLineNumber( 34, l11 );
               mv.visitVarInsn( ALOAD, 3 );
               mv.visitMethodInsn( INVOKEVIRTUAL, "java/lang/Exception", "printStackTrace", "()V", false );

               mv.visitLabel( l7 );
               mv.visitLineNumber( 38, l7 );
               mv.visitVarInsn( ALOAD, 2 );
               // Slot 2 holds the response; a JRunResponse skips to l12, where the injected code
               // ends.
               mv.visitTypeInsn( INSTANCEOF, "jrun/servlet/JRunResponse" );
               Label l12 = new Label();
               mv.visitJumpInsn( IFNE, l12 );

               mv.visitLabel( l3 );
               mv.visitLineNumber( 42, l3 );
               mv.visitVarInsn( ALOAD, 2 );
               mv.visitMethodInsn( INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false );
               mv.visitLdcInsn( "_getFusionReactorWrappedResponse" );

               mv.visitInsn( ICONST_0 );
               mv.visitTypeInsn( ANEWARRAY, "java/lang/Class" );

               mv.visitMethodInsn( INVOKEVIRTUAL, "java/lang/Class", "getDeclaredMethod", "(Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;", false );
               mv.visitVarInsn( ASTORE, 3 );

               Label l13 = new Label();
               mv.visitLabel( l13 );
               mv.visitLineNumber( 44, l13 );
               mv.visitVarInsn( ALOAD, 3 );
               mv.visitJumpInsn( IFNULL, l4 );

               Label l14 = new Label();
               mv.visitLabel( l14 );
               mv.visitLineNumber( 46, l14 );
               mv.visitVarInsn( ALOAD, 3 );
               mv.visitInsn( ICONST_1 );
               mv.visitMethodInsn( INVOKEVIRTUAL, "java/lang/reflect/Method", "setAccessible", "(Z)V", false );

               Label l15 = new Label();
               mv.visitLabel( l15 );
               mv.visitLineNumber( 47, l15 );
               mv.visitVarInsn( ALOAD, 3 );
               mv.visitVarInsn( ALOAD, 2 );
               mv.visitInsn( ACONST_NULL );
               mv.visitMethodInsn( INVOKEVIRTUAL, "java/lang/reflect/Method", "invoke", "(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;", false );
               mv.visitTypeInsn( CHECKCAST, "javax/servlet/ServletResponse" );
               // As with the request, storing into slot 2 makes the original method body use the
               // returned response.
               mv.visitVarInsn( ASTORE, 2 );
               mv.visitLabel( l4 );
               mv.visitLineNumber( 53, l4 );
               mv.visitJumpInsn( GOTO, l12 );

               mv.visitLabel( l5 );
               mv.visitLineNumber( 50, l5 );
               mv.visitVarInsn( ASTORE, 3 );

               Label l16 = new Label();
               mv.visitLabel( l16 );
               mv.visitLineNumber( 52, l16 );
               mv.visitVarInsn( ALOAD, 3 );
               mv.visitMethodInsn( INVOKEVIRTUAL, "java/lang/Exception", "printStackTrace", "()V", false );

               // l12 marks where the injected code ends and the method's own instructions begin.
               mv.visitLabel( l12 );

               // These debug entries name slot 3 m while it holds a Method and e inside each
               // handler, covering only the ranges where those values live.
               mv.visitLocalVariable( "m", "Ljava/lang/reflect/Method;", null, l8, l1, 3 );

               mv.visitLocalVariable( "e", "Ljava/lang/Exception;", null, l11, l7, 3 );

               mv.visitLocalVariable( "m", "Ljava/lang/reflect/Method;", null, l13, l4, 3 );

               mv.visitLocalVariable( "e", "Ljava/lang/Exception;", null, l16, l12, 3 );

            }
         }
      };
   }

   @Override
   public boolean isActive()
   {
      return true;
   }
}
