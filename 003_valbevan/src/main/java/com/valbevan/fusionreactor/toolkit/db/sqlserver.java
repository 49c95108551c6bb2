package com.valbevan.fusionreactor.toolkit.db;

import com.valbevan.fusionreactor.toolkit.db.ParseResult.Host;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class sqlserver implements IConnectionParser {
	private static final int DEFAULT_PORT = 1433;

	/**
	 * Parse the string supplied and return the result.
	 *
	 * @param connectionString the JDBC connection string.
	 * @param subProt          the sub protocol for the connection string.
	 * @param prots            the protocols for the connection string.
	 * @param remain           the remaining string left
	 * @return the result from parsing the string
	 */
	@Override
	public ParseResult parse(String connectionString, String subProt, Set<String> prots, ReadForwardResult remain) {
		// The whole URL has already been split at the first ";", and the text after it is parsed
		// as properties.
		ReadForwardResult readForwardResult = ConnectionStringParser.readTill(connectionString, ";");
		// we have a props
		Map<String, String> props = readForwardResult == null ? new HashMap<String, String>() : ConnectionStringParser.parseProperties(readForwardResult.getRemain());

		Set<Host> hosts;
		String db = "default";

		readForwardResult = ConnectionStringParser.readTill(readForwardResult == null ? connectionString : readForwardResult.getRead(), "://");
		String hostNamePort = readForwardResult.getRemain();
		if(hostNamePort == null) {
			hosts = Collections.singleton(new Host("localhost", DEFAULT_PORT));
		} else {
			// Keys are matched without regard to case, so "servername" also counts.
			String serverName = find(props, "serverName", null);
			readForwardResult = ConnectionStringParser.readTill(hostNamePort, ":");
			// A serverName property wins over the host in the URL and always uses the default
			// port, ignoring any port in the URL.
			if(serverName != null) {
				hosts = Collections.singleton(new Host(serverName, DEFAULT_PORT));
			} else if(readForwardResult == null) {
				hosts = Collections.singleton(new Host(hostNamePort, DEFAULT_PORT));
			} else {
				hosts = Collections.singleton(new Host(readForwardResult.getRead(), ConnectionStringParser.tryParse(readForwardResult.getRemain(), DEFAULT_PORT)));
			}
		}
		// Without a databaseName property the database is "default".
		db = find(props, "databaseName", "default");
		return new ParseResult(db, hosts, subProt, prots, props);
	}

	private String find(Map<String, String> props, String key, String def) {
		for(Map.Entry<String, String> entry : props.entrySet()) {
			if(entry.getKey().equalsIgnoreCase(key)) {
				return entry.getValue();
			}
		}
		return def;
	}
}
