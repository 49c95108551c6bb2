/*
 * `adaptClass` gives the whole class visitor to `MongoUtils.addTransactionId`, so the class
 * structure itself is changed rather than single methods being advised. Because `matches` always
 * returns false, no method of a matched class gets advice from this pointcut. The pointcut is used
 * only while `MongoDBConfig.advancedMongoPointCutsActive()` returns true.
 */
package com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version3;

import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.IClassPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.MongoDBConfig;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.MongoUtils;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.ClassVisitor;

/**
 * Adds the transaction id to the class.
 *
 * <p>Applies to all com/mongodb classes implementing the MongoCursor interface.</p>
 *
 */
public class MongoCursorAdaptor extends AbstractPointCut implements IClassPointCut {

	@Override
	public void adaptClass( final ClassVisitor classVisitor ) {
		try {
			MongoUtils.addTransactionId( classVisitor );
		} catch ( Throwable t ) {
			// A failure while changing the class is debug-logged and not passed back to the caller
			// of `adaptClass`.
			PointCutUtil.debugLogException( t );
		}
	}

	@Override
	public boolean classMatches( final String className, final ClassReader classReader, final Class<?> classBeingRedefined, final ClassLoader loader ) {
		// The cheap package-prefix test comes first, so the interface lookup through the class
		// reader and loader runs only for classes under com/mongodb.
		if ( !className.startsWith( "com/mongodb" ) ) {
			return false;
		}
		return PointCutUtil.implementsInterface(classReader, "com/mongodb/client/MongoCursor", loader);
	}

	@Override
	public boolean matches( final ClassLoader classLoader, final ClassReader classReader, final Class<?> clazz, final String className, final int access, final String name, final String desc, final String signature, final String[] exceptions ) {
		return false;
	}

	@Override
	public boolean isActive() {
		return MongoDBConfig.advancedMongoPointCutsActive();
	}
}
