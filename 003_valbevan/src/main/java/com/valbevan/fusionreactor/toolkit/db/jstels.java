package com.valbevan.fusionreactor.toolkit.db;

import com.valbevan.fusionreactor.toolkit.db.ParseResult.Host;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Parses jstels URLs, which always report a single "embedded" host with port -1.
 */
public class jstels implements IConnectionParser {
	/**
	 * Parse the string supplied and return the result.
	 * 
	 * @param connectionString
	 *          the JDBC connection string.
	 * @param subProt
	 *          the sub protocol for the connection string.
	 * @param prots
	 *          the protocols for the connection string.
	 * @param remain
	 *          the remaining string left
	 * @return the result from parsing the string
	 */
	@Override
	public ParseResult parse(String connectionString, String subProt, Set<String> prots, ReadForwardResult remain) {
		ReadForwardResult readForwardResult = ConnectionStringParser.readTill(connectionString, "?");
		// Properties come only from text after "?", and with no "?" the whole string is the data
		// source.
		Map<String, String> props = readForwardResult == null? new HashMap<String, String>() : ConnectionStringParser.parseProperties(readForwardResult.getRemain());
		String ds = readForwardResult == null? connectionString : readForwardResult.getRead();
		// With no ":/" the database stays "default"; otherwise the path after it gets "file:/" put
		// back in front.
		readForwardResult = ConnectionStringParser.readTill(ds, ":/");
		String db = "default";
		if(readForwardResult != null) {
			db = "file:/" + readForwardResult.getRemain();
		}
		return new ParseResult(db,
				Collections.singleton(new Host("embedded", -1)), subProt, prots, props);
	}
}
