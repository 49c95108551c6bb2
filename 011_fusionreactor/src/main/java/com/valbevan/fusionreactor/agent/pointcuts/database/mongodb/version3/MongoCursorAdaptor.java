/*
 * Adds an extra private long field named $fusionreactorTransactionId to classes under the
 * com/mongodb prefix that implement MongoCursor. MongoDBAdvice.finish writes a field of the same
 * name on the objects a call returns. Because matches returns false, no methods are advised here,
 * and adaptClass is the only change made to a class. The pointcut is in effect only while
 * MongoDBConfig reports the advanced MongoDB pointcuts as active.
 */
package com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version3;

import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.IClassPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.MongoDBConfig;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.ClassVisitor;
import com.valbevan.fusionreactor.ext.asm.FieldVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;

public class MongoCursorAdaptor extends AbstractPointCut implements IClassPointCut {

	@Override
	public void adaptClass(ClassVisitor cv) {
		// adds a private long field holding the id of the transaction that produced the cursor
		FieldVisitor fv = cv.visitField(Opcodes.ACC_PRIVATE, "$fusionreactorTransactionId", "J", null, null);
		fv.visitEnd();
	}

	@Override
	public boolean classMatches(String className, ClassReader cr, Class<?> original, ClassLoader cl) {
		// The string prefix test is cheap and runs first, so the interface lookup through the
		// class reader and loader happens only for driver classes.
		if (!className.startsWith("com/mongodb")) {
			return false;
		}
		return PointCutUtil.implementsInterface(cr, "com/mongodb/client/MongoCursor", cl);
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> original, String className, int access, String methodName,
			String methodDesc, String signature, String[] exceptions) {
		// Returning false for every method leaves method bodies untouched.
		return false;
	}

	@Override
	public boolean isActive() {
		return MongoDBConfig.advancedMongoPointCutsActive();
	}
}
