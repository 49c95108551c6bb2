/*
 * Pointcut variant that adapts a whole class through a `ClassVisitor`.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.ext.asm.ClassVisitor;

public interface IClassPointCut extends IPointCut {

    public void adaptClass(final ClassVisitor cv);
}
