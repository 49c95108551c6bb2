/*
 * Finds which inner class of DefaultEventBus the doReceive method calls into while DefaultEventBus
 * is being rewritten, and hands that internal name to VertxHandlePointCut. That point cut's class
 * match then follows this name rather than its built-in default. The bytecode of doReceive passes
 * through unchanged, because the adapter only watches call instructions. The stored name takes
 * effect only if DefaultEventBus is transformed before that inner class is loaded.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.vertx;

import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.commons.AdviceAdapter;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

public class VertxHandleClassNamePointCut extends TransactionPointCut
{

   @Override
   public boolean classMatches( String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader )
   {
      return "org/vertx/java/core/eventbus/impl/DefaultEventBus".equals( className );
   }

   @Override
   public boolean matches( ClassLoader classLoader, ClassReader classReader,
            Class<?> clazz, String className, int access, String name, String desc, String signature,
            String[] exceptions )
   {
      return "doReceive".equals( name );
   }

   @Override
   public Object getAdapter( ClassNode cn, MethodVisitor methodVisitor, String className, int access, String name, String desc )
   {
      return new AdviceAdapter( Opcodes.ASM5, methodVisitor, access, name, desc )
      {
         @Override
         public void visitMethodInsn( int opcode, String owner, String name, String desc, boolean itf )
         {
            // The test uses contains, not equals, so any owner of the form DefaultEventBus$N
            // matches; when doReceive calls several such classes, the last call visited wins.
            if( owner != null && owner.contains( "org/vertx/java/core/eventbus/impl/DefaultEventBus$" ) )
            {
               VertxHandlePointCut.setClassName( owner );
            }
            super.visitMethodInsn( opcode, owner, name, desc, itf );
         }
      };
   }

   @Override
   public boolean isActive()
   {
      return false;
   }

}
