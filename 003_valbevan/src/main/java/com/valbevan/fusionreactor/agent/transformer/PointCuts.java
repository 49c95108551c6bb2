/*
 * Collects the point cuts to use. A boolean property keyed by a point cut's canonical class name
 * overrides the point cut's own isActive, and toList hands back the list itself.
 */
package com.valbevan.fusionreactor.agent.transformer;

import com.valbevan.fusionreactor.agent.pointcuts.IPointCut;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

public class PointCuts {

	private ArrayList<IPointCut> pointCuts = new ArrayList<IPointCut>();
	private Properties agentTransformerProperties;
	public PointCuts(Properties agentTransformerProperties) {
		this.agentTransformerProperties = agentTransformerProperties;
	}

	public boolean addActive(IPointCut pointCut) {
		try {
			if (agentTransformerProperties.containsKey(pointCut.getClass()
					.getCanonicalName())) {
				// parseBoolean is true only for "true" in any letter case, so a value such as yes
				// or 1 excludes the point cut.
				if (Boolean.parseBoolean(agentTransformerProperties
						.getProperty(pointCut.getClass().getCanonicalName()))) {
					return pointCuts.add(pointCut);
				} else {
					return false;
				}
			}
			if (!pointCut.isActive()) {
				return false;
			}
			return pointCuts.add(pointCut);
		} catch (Exception e) {
			try {
				// Building this message calls pointCut.toString, which may itself throw, hence the
				// plainer second message.
				System.err
						.println("FusionReactor was unable to add the pointcut ("
								+ pointCut + ") due to an exception : " + e);
			} catch (Exception e2) {
				System.err
						.println("FusionReactor was unable to add the pointcut due to an exception : "
								+ e);
			}
			return false;
		}
	}

	public void addAllActive(Collection<? extends IPointCut> pointCuts) {
		for (IPointCut pointCut : pointCuts) {
			this.addActive(pointCut);
		}
	}

	public ArrayList<IPointCut> toList() {
		return this.pointCuts;
	}
};
