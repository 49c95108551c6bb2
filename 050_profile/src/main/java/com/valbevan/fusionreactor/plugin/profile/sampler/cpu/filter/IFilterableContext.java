package com.valbevan.fusionreactor.plugin.profile.sampler.cpu.filter;

/**
 * Offers implementation of a contract (list of attributes) used for filtering of different objects
 * of interest.
 *
 */
public interface IFilterableContext {
	/**
	 * Returns filtering attributes associated with the object.
	 *
	 * @return filtering attributes
	 */
	String getCriteria();

	/**
	 * Label describing what getCriteria returns.
	 */
	String getDescription();

}
