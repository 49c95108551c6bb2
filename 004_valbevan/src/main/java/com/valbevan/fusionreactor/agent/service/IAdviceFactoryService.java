/*
 * Contract for registering advice factories under a pointcut name and looking them up by that
 * name.
 */
package com.valbevan.fusionreactor.agent.service;

import com.valbevan.fusionreactor.agent.advice.IAdviceFactory;

public interface IAdviceFactoryService {
	IAdviceFactory getAdviceFactory(String pointCut);
	void addAdviceFactory(String pointCut, IAdviceFactory adviceFactory);
}
