/*
 * Hooks Redisson's RedisExecutor.getConnection() and, after it returns, hands the returned future
 * to the executor's $fr$processCompletableFuture mixin method. Only the finish phase is
 * overridden, so nothing happens before the call.
 */
package com.valbevan.fusionreactor.agent.pointcuts.redis.redisson;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.mixins.fusionreactor.api.redisson.RedisExecutor;

public class RedisExecutorPointCut extends AbstractPointCut {
	@Override
	public boolean classMatches( String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader ) {
		return "org/redisson/command/RedisExecutor".equals( className );
	}

	@Override
	public boolean matches( final ClassLoader classLoader, final ClassReader classReader, final Class<?> clazz, final String className, final int access, final String name, final String desc, final String signature, final String[] exceptions ) {
		// Matching the descriptor as well as the name selects only the no-argument overload that
		// returns java.util.concurrent.CompletableFuture.
		return "getConnection".equals( name ) && "()Ljava/util/concurrent/CompletableFuture;".equals( desc );
	}

	@Override
	public IAdvice getAdvice( Object[] args ) {
		return new AbstractAdvice( args ) {
			@Override
			public void finish( Object[] args ) {
				try {
					Object executor = PointCutUtil.getTarget(args);
					// Executors without the mixin are skipped, and any Throwable is logged at
					// debug level instead of being propagated.
					if(!(executor instanceof RedisExecutor.IRedisExecutor)) {
						return;
					}
					( (RedisExecutor.IRedisExecutor) executor ).$fr$processCompletableFuture( PointCutUtil.getReturnedValue(args) );
				} catch(Throwable t) {
					PointCutUtil.debugLogException( t );
				}
			}
		};
	}
}
