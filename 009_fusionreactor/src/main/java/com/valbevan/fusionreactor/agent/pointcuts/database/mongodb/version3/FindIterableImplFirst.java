/*
 * Instruments `first()` on the MongoDB driver's `FindIterableImpl$FindOperationIterable` class.
 * `classMatches` compares the internal slash-separated class name, and `matches` then picks
 * methods by name. The advice's `start` reads a transaction id from the call's target through
 * `MongoUtils` and stores it with `MongoUtils.set`. Both `finish` and `error` call
 * `MongoUtils.remove`, so the value stored in `start` is cleared on normal and exceptional exit
 * alike. Each callback catches every Throwable and only debug-logs it, so the driver call carries
 * on.
 */
package com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version3;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.MongoUtils;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

public class FindIterableImplFirst extends AbstractPointCut {
	@Override
	public boolean classMatches( final String className, final ClassReader classReader, final Class<?> classBeingRedefined, final ClassLoader loader ) {
		return "com/mongodb/FindIterableImpl$FindOperationIterable".equals( className );
	}

	@Override
	public boolean matches( final ClassLoader classLoader, final ClassReader classReader, final Class<?> clazz, final String className, final int access, final String name, final String desc, final String signature, final String[] exceptions ) {
		// Only the method name is checked, so every method called "first" in the class matches,
		// whatever its descriptor.
		return "first".equals( name );
	}

	@Override
	public IAdvice getAdvice( final Object[] args ) {
		return new AbstractAdvice( args ) {

			@Override
			public void start( final Object[] args ) {
				try {
					// Get the target of the method invocation
                    Object target = PointCutUtil.getTarget(args);

                    // The id is stored even when null, so `set` receives whatever
                    // `getTransactionId` gives for this target.
                    Long transactionId = MongoUtils.getTransactionId(target);
                    MongoUtils.set(transactionId);
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                }
			}

			@Override
            public void finish(Object[] args) {
				try {
                    MongoUtils.remove();
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                }
			}

            @Override
            public void error(Object[] args) {
                try {
                    // Remove the transaction ID set in start
                    MongoUtils.remove();
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                }
            }
        };
	}
}
