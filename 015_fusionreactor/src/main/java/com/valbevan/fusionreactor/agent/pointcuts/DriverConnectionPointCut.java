/*
 * Applies the same return-value wrapping to JDBC drivers. Classes that directly implement
 * java.sql.Driver have their connect(String, Properties) method rewritten, so every normal return
 * passes the new Connection to StaticWrapper.getConnection and returns that call's result instead.
 * Throw exits are left alone.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.commons.AdviceAdapter;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

import java.util.Arrays;
import java.util.List;

public class DriverConnectionPointCut extends AbstractPointCut
{


    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {

        // Null names, the Connection interface and anything under com/valbevan are rejected before
        // the interface list is read.
        if (className == null || "java/sql/Connection".equals(className) || className.startsWith("com/valbevan/")) {
            return false;
        }

        if (classReader.getInterfaces().length > 0) {
            List<String> iface = Arrays.asList(classReader.getInterfaces());

            if (iface.contains("java/sql/Driver")) {
                return true;
            }
        }

        return false;
    }

    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions)
    {
        // Both the name and the full descriptor must match, so connect overloads with other
        // parameter lists are left untouched.
        if ("connect".equals(name) && "(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;".equals(desc)) {
            return true;
           }

        return false;
    }

    public Object getAdapter(ClassNode classNode, MethodVisitor mv, String className, int access, String name, String desc)
    {
        return new AdviceAdapter(458752, mv, access, name, desc) {

            @Override
            public void onMethodExit(int opcode) {
                // A JDBC driver returns null from connect for a URL it does not accept, and that
                // null is still passed through the injected call like any other return value.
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
