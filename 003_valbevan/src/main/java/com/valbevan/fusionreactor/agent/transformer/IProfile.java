package com.valbevan.fusionreactor.agent.transformer;

import java.util.Set;

public interface IProfile {      
	/**
	 * Read once when the interface is initialised. It is null when fr.pointcut.profile is unset.
	 */
	final static String PROFILE = System.getProperty("fr.pointcut.profile", null);
	void checkPoint(String key) ;
	void end() ;
	void setMatched(Object[] matched);
	void setMatched(Set matched);
	void print() ;
	double duration();

	/**
	 * Creates the profile for one transform: a {@link ProfileImpl} reporting to the file of the given
	 * name in the {@link #PROFILE} folder when fr.pointcut.profile is set, else a {@link NoopProfile}.
	 */
	class Factory {
		public static IProfile createProfile(String className, String name) {
			if (PROFILE != null) {
				return new ProfileImpl(className, name);
			}
			return new NoopProfile();
		}
	}
}
