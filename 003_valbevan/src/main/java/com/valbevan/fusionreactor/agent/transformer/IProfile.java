package com.valbevan.fusionreactor.agent.transformer;

import com.valbevan.fusionreactor.agent.pointcuts.IPointCut;

public interface IProfile {      
	/**
	 * Read once when the interface is initialised. It is null when fr.pointcut.profile is unset.
	 */
	final static String PROFILE = System.getProperty("fr.pointcut.profile", null);
	void checkPoint(String key) ;
	void end() ;
	void setMatched(IPointCut[] active);
	void print() ;
	double duration();
}
