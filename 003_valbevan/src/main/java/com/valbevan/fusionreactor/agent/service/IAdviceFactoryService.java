/*
 * Looks up the advice factory for a class name or point cut.
 */
package com.valbevan.fusionreactor.agent.service;

import com.valbevan.fusionreactor.agent.advice.IAdviceFactory;

public interface IAdviceFactoryService {
	IAdviceFactory getAdviceFactory(String className);
}
