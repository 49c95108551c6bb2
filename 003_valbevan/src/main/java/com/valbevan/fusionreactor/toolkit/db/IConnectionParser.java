package com.valbevan.fusionreactor.toolkit.db;

import java.util.Set;

/**
 * One implementation for each subprotocol, chosen by ConnectionStringParser.
 */
public interface IConnectionParser
{
	/**
	 * Parse a DB connection string
	 * 
	 * @param connectionString The string to parse
	 * @param subProt The sub protocol
	 * @param prots The protocols
	 * @param remain The remaining
	 * 
	 * @return The result
	 */
	public abstract ParseResult parse(String connectionString, String subProt, Set<String> prots, ReadForwardResult remain);

}
