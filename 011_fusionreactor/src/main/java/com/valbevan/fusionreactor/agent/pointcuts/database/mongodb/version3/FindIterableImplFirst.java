/*
 * Instruments the first method of the nested driver class FindIterableImpl$FindOperationIterable.
 * On entry the advice takes the intercepted object, asks MongoUtils for its transaction id and
 * passes that id to MongoUtils.set. On normal return and on error it calls MongoUtils.remove, so
 * what start stored is cleared on both exit paths.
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
	public boolean classMatches(String className, ClassReader cr, Class<?> original, ClassLoader cl) {
		// Class names arrive in slash form, and this is an exact match, so only this one nested
		// class is selected.
		return "com/mongodb/FindIterableImpl$FindOperationIterable".equals(className);
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> original, String className, int access, String methodName,
			String methodDesc, String signature, String[] exceptions) {
		// Only the name is checked, so every overload named first is advised, whatever its
		// descriptor.
		return "first".equals(methodName);
	}

	@Override
	public IAdvice getAdvice(Object[] parameters) {

		return new AbstractAdvice(parameters) {
			public void start(Object[] params) {
				Object that = PointCutUtil.getTarget(params);
				Long txId = MongoUtils.getTransactionId(that);
				MongoUtils.set(txId);
			}

			public void finish(Object[] params) {
				MongoUtils.remove();
			}

			public void error(Object[] params) {
				MongoUtils.remove();
			}

		};
	}
}
