/*
 * Adds isActive to the standard class file transformer contract.
 */
package com.valbevan.fusionreactor.agent.transformer;

import java.lang.instrument.ClassFileTransformer;

public interface ITransformer extends ClassFileTransformer {
	public boolean isActive();
}
