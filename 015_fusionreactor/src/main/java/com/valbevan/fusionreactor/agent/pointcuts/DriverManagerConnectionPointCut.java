/*
 * Targets only java.sql.DriverManager and rewrites every method there named getConnection,
 * whatever its descriptor. Each normal return passes the Connection to StaticWrapper.getConnection
 * and returns that call's result instead.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.commons.AdviceAdapter;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

public class DriverManagerConnectionPointCut extends AbstractPointCut
{


    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {

        // Matching is by exact internal name, so no interface check is needed and no other class
        // is ever selected.
        if ("java/sql/DriverManager".equals(className)) {
        	return true;
           }
        
        return false;
    }

    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions)
    {
    	 // The descriptor is not checked, so every getConnection overload is rewritten, and the
    	 // injected call expects each one to leave a Connection on the stack at return.
    	 if ("getConnection".equals(name)) {
         	return true;
            }

         return false;
    }

    public Object getAdapter(ClassNode classNode, MethodVisitor mv, String className, int access, String name, String desc)
    {
        return new AdviceAdapter(458752, mv, access, name, desc) {

            @Override
            public void onMethodExit(int opcode) {
                if(opcode != Opcodes.ATHROW)
                {
                    mv.visitMethodInsn(INVOKESTATIC, "com/valbevan/fusionreactor/jdbc/StaticWrapper", "getConnection", "(Ljava/sql/Connection;)Ljava/sql/Connection;");
                }
            }
        };

    }


	public boolean isActive()
	{
		return false;
	}
}
