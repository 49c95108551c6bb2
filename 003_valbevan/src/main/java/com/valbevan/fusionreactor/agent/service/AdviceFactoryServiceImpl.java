/*
 * Implements IAdviceFactoryService; getAdviceFactory returns null for any point cut name it is
 * given.
 */
package com.valbevan.fusionreactor.agent.service;

import com.valbevan.fusionreactor.agent.advice.IAdviceFactory;

public class AdviceFactoryServiceImpl implements IAdviceFactoryService {

	@Override
	public IAdviceFactory getAdviceFactory(String pointCut) {
		return null;
	}

}
