package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.util.Arrays;

/**
 * Matches the Lock API methods but stays disabled, and its advice does nothing on finish or error.
 */
public class LockPointCut extends OnMethodExitPointCut {

	@Override
	public AbstractAdvice getAdvice(Object[] args) {
		return new AbstractAdvice(args) {

			@Override
			public void finish(Object[] args) {

			}

			@Override
			public void error(Object[] args) {

			}
		};
	}

	@Override
	public boolean classMatches(String className, ClassReader classReader,
								Class<?> classBeingRedefined, ClassLoader loader) {
		// Looks only at interfaces declared directly by this class, so a class inheriting Lock
		// through a superclass does not match.
		if (classReader.getInterfaces().length > 0
				&& Arrays.asList(classReader.getInterfaces())
								.contains("java/util/concurrent/locks/Lock"))
			return true;
		return false;
	}

	@Override
	public boolean classIncludes(String className) {
		// Limits candidates to the java.util.concurrent.locks package.
		if (className != null && className.startsWith("java/util/concurrent/locks/"))
			return true;
		return false;
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz,
						   String className, int access, String name, String desc, String signature,
						   String[] exceptions) {
		/*
		 * void lock() Acquires the lock.
		 */
		if ("lock".equals(name) && "()V".equals(desc))
			return true;

		/*
		 * void lockInterruptibly()Acquires the lock unless the current thread is interrupted.
		 */
		if ("lockInterruptibly".equals(name) && "()V".equals(desc))
			return true;

		/*
			 * boolean tryLock()Attempts to obtain the lock only if it is free at the time of invocation.
			 */
		if ("tryLock".equals(name) && "()Z".equals(desc))
			return true;

		/*
		 * boolean tryLock(long time, TimeUnit unit)Attempts to obtain the lock and may wait if it is
		 * free up to the specified time.
		 */
		if ("tryLock".equals(name) && "(JLjava/util/concurrent/TimeUnit;)Z".equals(desc))
			return true;

		/*
		 * void unlock() Releases the lock.
		 */
		if ("unlock".equals(name) && "()V".equals(desc))
			return true;

		return false;
	}

	@Override
	public boolean isActive() {
		// Returns false, so this pointcut is never applied.
		return false;
	}

}
