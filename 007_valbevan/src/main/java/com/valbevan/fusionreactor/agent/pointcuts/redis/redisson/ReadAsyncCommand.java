/*
 * Captures the first argument of CommandAsyncService's readAsync and evalWriteAsync calls as a
 * truncated key string in a per-thread slot, which AsyncCommand's advice reads as the transaction
 * pivot. The slot is filled on entry and cleared on finish or error.
 */
package com.valbevan.fusionreactor.agent.pointcuts.redis.redisson;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.redis.jedis.JedisConnectionSendCommand;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

public class ReadAsyncCommand extends AbstractPointCut {

	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
		return "org/redisson/command/CommandAsyncService".equals(className);
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
		return "readAsync".equals(name) || "evalWriteAsync".equals(name);
	}

	/**
	 * Package-visible so AsyncCommand can read it; it holds one value per thread, so a nested
	 * call's finish clears the outer call's key as well.
	 */
	final static ThreadLocal<String> KEY_THREAD_LOCAL = new ThreadLocal<String>();

	public IAdvice getAdvice(final Object[] args) {
		return new AbstractAdvice(args) {

			@Override
			public void start(Object[] args) {
				Object methodArgument = PointCutUtil.getMethodArgument(args, 0);

				// A null first argument stores nothing, so AsyncCommand sees whatever the slot
				// already holds, normally null.
				if (methodArgument == null) {
					return;
				}

				KEY_THREAD_LOCAL.set(JedisConnectionSendCommand.truncateRedis(String.valueOf(methodArgument), true));
			}

			@Override
			public void finish(Object[] args) {
				// Clearing here and in error keeps a finished call's key from being attached to
				// later Redis transactions on a reused thread.
				KEY_THREAD_LOCAL.remove();
			}

			@Override
			public void error(Object[] args) {
				KEY_THREAD_LOCAL.remove();
			}
		};
	}

}
