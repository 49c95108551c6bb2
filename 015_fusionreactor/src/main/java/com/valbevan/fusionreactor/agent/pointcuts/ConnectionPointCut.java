/*
 * Selects classes that directly list javax.sql.DataSource among their interfaces and, within them,
 * the no-argument getConnection method returning a Connection. It then rewrites that method so
 * each normal return hands its Connection to StaticWrapper.getConnection and returns whatever that
 * call gives back. classMatches filters classes, matches filters methods, and getAdapter supplies
 * the bytecode adapter for each matched method.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.commons.AdviceAdapter;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

import java.util.Arrays;
import java.util.List;

public class ConnectionPointCut extends AbstractPointCut
{


    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {

        // Null names, the Connection interface itself and every class under the com/valbevan
        // package root are excluded, so the wrapper and this code's own types are never rewritten.
        if (className == null || "java/sql/Connection".equals(className) || className.startsWith("com/valbevan/")) {
            return false;
        }

        // Only interfaces the class declares itself are checked, so a class that inherits
        // DataSource through a superclass is not matched.
        if (classReader.getInterfaces().length > 0) {
            List<String> iface = Arrays.asList(classReader.getInterfaces());

            if (iface.contains("javax/sql/DataSource")) {
                return true;
            }
        }

        return false;
    }

    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions)
    {
        if ("getConnection".equals(name) && "()Ljava/sql/Connection;".equals(desc)) {
            return true;
           }

        return false;
    }

    public Object getAdapter(ClassNode classNode, MethodVisitor mv, String className, int access, String name, String desc)
    {
        return new AdviceAdapter(458752, mv, access, name, desc) {

            @Override
            public void onMethodExit(int opcode) {
                // On a normal return the Connection sits on the operand stack; the static call
                // consumes it and pushes its result, which becomes the return value. Throw exits
                // get nothing injected, so exceptions pass through unchanged.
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
