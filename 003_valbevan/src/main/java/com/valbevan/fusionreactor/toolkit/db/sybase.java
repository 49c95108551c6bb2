package com.valbevan.fusionreactor.toolkit.db;

import com.valbevan.fusionreactor.toolkit.db.ParseResult.Host;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Parses sybase URLs, using port 2638 by default.
 */
public class sybase implements IConnectionParser {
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
		// URLs with "://" use the mysql layout with 2638 as the default port.
		if(connectionString.contains("://")) {
			IConnectionParser parser = new mysql(2638);
			return parser.parse(connectionString, subProt, prots, remain);
		}
		// Whichever of "?" or "/" marks the end of the host:port part decides whether properties
		// or a database name follow.
		ReadForwardResult readForwardResult = ConnectionStringParser.readTill(connectionString, "?", "/");
		Map<String, String> props;
		String db;
		String hostNamePort;
		if(readForwardResult != null) {
			if(readForwardResult.getDelimiter().equals("/")) {
				db = readForwardResult.getRemain();
				props = new HashMap<>();
			} else {
				props = ConnectionStringParser.parseProperties(readForwardResult.getRemain());
				// we have a props
				ReadForwardResult dbResult = ConnectionStringParser.readTill(readForwardResult.getRead(), "/");
				if(dbResult == null) {
					db = null;
				} else {
					db = dbResult.getRemain();
				}
			}
			hostNamePort = readForwardResult.getRead();
		} else {
			db = null;
			props = new HashMap<>();
			hostNamePort = connectionString;
		}

		// This expects the host at index 3 and, if given, the port at index 4 (else 2638 is used),
		// e.g. "jdbc:sybase:Tds:host:2638"; a "/db" still on the port (when "?" ended the read) is cut off there.
		String[] split = hostNamePort.split("[:/]");
		Set<Host> hosts = Collections.singleton(new Host(split[3], split.length > 4 ? ConnectionStringParser.tryParse(split[4], 2638) : 2638));
		String serviceName = ConnectionStringParser.find(props, "ServiceName");
		// The host part is removed from the protocols set if it was collected there, which changes
		// the caller's set.
		if(prots.contains(split[3])) {
			prots.remove(split[3]);
		}

		// A non-empty ServiceName property takes priority over a database given in the path.
		return new ParseResult(serviceName == null || serviceName.isEmpty() ? (db == null ? "default" : db) : serviceName, hosts, subProt, prots, props);
	}
}
