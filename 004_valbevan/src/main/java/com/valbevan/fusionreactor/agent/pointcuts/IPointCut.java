/*
 * Contract for one instrumentation rule. classMatches screens a class from its bytes, the class
 * being redefined and its loader. matches picks methods by access, name, descriptor, signature and
 * exceptions. getAdapter wraps a method's visitor with bytecode-emitting logic, and isActive
 * reports an on/off flag. Advice objects come from the inherited factory.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.IAdviceFactory;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

public interface IPointCut extends IAdviceFactory {
    Object getAdapter(ClassNode classNode, MethodVisitor methodVisitor,
                      String className, int methodAccess, String methodName,
                      String methodDesc);

    boolean classMatches(
            String name, ClassReader cr, Class<?> classBeingRedefined,
            ClassLoader loader
    );

    boolean matches(
            ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className,
            int access, String name, String desc, String signature,
            String[] exceptions
    );

    boolean isActive();

    Object[] getProperties();

    String getPointCutName();

}
