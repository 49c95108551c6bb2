/*
 * Keeps advice factories in a map keyed by pointcut name; adding a second factory under the same
 * name replaces the first, and looking up an unknown name returns null.
 */
package com.valbevan.fusionreactor.agent.service;

import com.valbevan.fusionreactor.agent.advice.IAdviceFactory;

import java.util.HashMap;
import java.util.Map;

public class AdviceFactoryServiceImpl implements IAdviceFactoryService {

	private Map<String, IAdviceFactory> pointCutMap = new HashMap<String, IAdviceFactory>();

	public IAdviceFactory getAdviceFactory(String pointCut) {
		IAdviceFactory adviceFactory = pointCutMap.get(pointCut);
		if(adviceFactory != null) return adviceFactory;
		return null;
	}

	public void addAdviceFactory(String pointCut, IAdviceFactory adviceFactory) {
		pointCutMap.put(pointCut, adviceFactory);
	}
}
