package com.valbevan.fusionreactor.toolkit.db;

import com.valbevan.fusionreactor.toolkit.db.ParseResult.Host;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class informixsqli implements IConnectionParser {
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

		ReadForwardResult readForwardResult = ConnectionStringParser.readTill(connectionString, "://");

		// Reads from the text after "://", so an input without "://" fails here because readTill
		// returned null.
		String rest = readForwardResult.getRemain();
		if(rest.indexOf('/') < 0) {
			// No database part: insert an empty one after host and port.
			int firstColon = rest.indexOf(':');
			int secondColon = firstColon < 0 ? -1 : rest.indexOf(':', firstColon + 1);
			rest = secondColon < 0 ? rest + "/" : rest.substring(0, secondColon) + "/" + rest.substring(secondColon);
		}
		readForwardResult = ConnectionStringParser.readTill(rest, "/");
		String host = readForwardResult.getRead();
		ReadForwardResult portcheck = ConnectionStringParser.readTill(host, ":");
		Set<Host> hosts;
		if(portcheck != null) {
			// A port that does not parse falls back to 9088 rather than failing.
			hosts = Collections.singleton(new Host(portcheck.getRead(), ConnectionStringParser.tryParse(portcheck.getRemain(), 9088)));
		} else {
			hosts = Collections.singleton(new Host(host, 9088));
		}
		// The database name ends at the first ":", and anything after it is parsed as properties.
		ReadForwardResult propsResult = readForwardResult.readTill(":");
		if(propsResult == null) {
			return new ParseResult(readForwardResult.getRemain(),
					hosts, subProt, prots, new HashMap<String, String>());
		}
		Map<String, String> props = ConnectionStringParser.parseProperties(propsResult.getRemain());
		return new ParseResult(propsResult.getRead(),
				hosts, subProt, prots, props);
	}
}
