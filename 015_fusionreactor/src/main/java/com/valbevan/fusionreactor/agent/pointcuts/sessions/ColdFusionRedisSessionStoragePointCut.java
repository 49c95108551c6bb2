/*
 * Flags the ColdFusion sessions tracker as using Redis session storage once a RedisSessionStorage
 * object is constructed. classMatches selects that one class and matches selects its constructors.
 * getAdapter wraps each constructor in an OnMethodEnterAdviceAdapter, and the advice's start sets
 * the flag through ColdFusionSessionsTracker.setRedisSessionStore(true).
 */
package com.valbevan.fusionreactor.agent.pointcuts.sessions;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.adapter.OnMethodEnterAdviceAdapter;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;
import com.valbevan.fusionreactor.plugin.coldfusion.ColdFusionSessionsTracker;

public class ColdFusionRedisSessionStoragePointCut extends AbstractPointCut {

	@Override
	public boolean classMatches(String className, ClassReader classReader,
								Class<?> classBeingRedefined, ClassLoader loader) {

		return "coldfusion/runtime/session/external/RedisSessionStorage".equals(className);

	}

	public boolean matches(ClassLoader classLoader, ClassReader classReader,
						   Class<?> clazz, String className, int access, String name,
						   String desc, String signature, String[] exceptions) {

		// Every constructor overload is selected, whatever its descriptor.
		return "<init>".equals(name);
	}

	@Override
	public AbstractAdvice getAdvice(Object[] arguments) {
		return new AbstractAdvice(arguments) {

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void start(Object[] arguments) {
				// Any throwable, including one from the debug log call, is caught and dropped, so
				// nothing from this advice propagates into the constructor being run.
				try {
					PointCutUtil.debugLogException("RedisSessionStorage detected", null);
					ColdFusionSessionsTracker.setRedisSessionStore(true);
				} catch (Throwable t) {

				}
			}
		};
	}

	@Override
	public Object getAdapter(ClassNode cn, MethodVisitor methodVisitor, String className, int access, String name, String desc) {
		return new OnMethodEnterAdviceAdapter(cn, Opcodes.ASM7, methodVisitor, className, access, name, desc, this) {
		};
	}
}
