/*
 * Contract shared by the pointcuts. `classMatches` and `classIncludes` test a class by name and
 * class file, and `matches` tests each method's name, descriptor and access. `getAdapter` supplies
 * the bytecode adapter for a matched method, and `isActive` reports whether the pointcut is
 * enabled. Advice creation comes from the inherited `IAdviceFactory`.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.IAdviceFactory;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

public interface IPointCut extends IAdviceFactory
{

	/**
	 * Declared as `Object`; the implementations shown return an `AdviceAdapter` wrapping `mv` for
	 * the given method.
	 */
	Object getAdapter( ClassNode classNode, MethodVisitor mv, String className, int access, String name, String desc );

	boolean classMatches( String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader );

	boolean classIncludes( String className );

	boolean matches( ClassLoader classLoader,
					 ClassReader classReader,
					 Class<?> clazz,
					 String className,
					 int access,
					 String name,
					 String desc,
					 String signature,
					 String[] exceptions );

	boolean isActive();

	Object[] getProperties();

	/**
	 * The name the pointcut is known by, for example in logs and in the woven advice calls.
	 */
	String getPointCutName();
}
