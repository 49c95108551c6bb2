package com.valbevan.fusionreactor.toolkit.db;

import com.valbevan.fusionreactor.toolkit.db.ParseResult.Host;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Parses mysql-style URLs, and sybase reuses it with a different default port.
 */
public class mysql implements IConnectionParser {

	private static final int DEFAULT_PORT = 3306;

	private final int defPort;

	/**
	 * Create a new mysql parser with a default port of 3306
	 */
	public mysql() {
		this.defPort = DEFAULT_PORT;
	}

	/**
	 * Create a new mysql parser with a alternate port
	 *
	 * @param defPort the alternate default port
	 */
	public mysql(int defPort) {
		this.defPort = defPort;
	}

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

		ReadForwardResult readForwardResult = ConnectionStringParser.readTill(connectionString, "://");
		// Without "://" the string is split on ":", so for example "jdbc:mysql" gives localhost
		// with db "default", and a third part names the database unless it is just "/".
		if(readForwardResult == null) {
			String[] cs2 = connectionString.split(":");
			if(cs2.length == 2) {
				return new ParseResult("default", Collections.singleton(new Host("localhost", defPort)),
						subProt, prots, new HashMap<String, String>());
			}
			if(cs2[2].equalsIgnoreCase("/")) {
				return new ParseResult("default", Collections.singleton(new Host("localhost", defPort)),
						subProt, prots, new HashMap<String, String>());
			}
			return new ParseResult(cs2[2], Collections.singleton(new Host("localhost", defPort)),
					subProt, prots, new HashMap<String, String>());

		}

		// Everything before the first "/" is the host list, and with no "/" the whole remainder is
		// the host list and the database is "default".
		ReadForwardResult hostsResult = readForwardResult.readTill("/");
		if(hostsResult == null) {
			return new ParseResult("default", parseHosts(readForwardResult.getRemain(), prots),
					subProt, prots, new HashMap<String, String>());
		}
		readForwardResult = hostsResult;

		Set<Host> hosts = parseHosts(readForwardResult.getRead(), prots);

		// Either "?" or ";" starts the properties, and the text before it is the database name.
		ReadForwardResult propsResult = readForwardResult.readTill("?", ";");
		Map<String, String> props;
		if(propsResult == null) {
			props = new HashMap<>();
		} else {
			props = ConnectionStringParser.parseProperties(propsResult.getRemain());
		}
		String db;
		if(propsResult == null) {
			db = readForwardResult.getRemain();
		} else {
			db = propsResult.getRead();
		}
		// An empty or missing database name is reported as "default".
		return new ParseResult(db == null || db.isEmpty() ? "default" : db,
				hosts, subProt, prots, props);
	}

	private Set<Host> parseHosts(String hosts, Set<String> prots) {
		// Some times they use the special address=() format
		if(hosts.startsWith("address=")) {
			return parseAsMySQLTNS(hosts);
		}
		String[] split = hosts.split(",");
		Set<Host> ret = new HashSet<>();
		for(String s : split) {
			if(s.contains(":")) {
				if(s.startsWith("[")) { // need to handle ipv6 as host, port
					// For IPv6 the split is at "]:" so colons inside the brackets are kept, and
					// the "]" is added back, e.g. "[::1]:3307" gives "[::1]" and 3307.
					ReadForwardResult readForwardResult = ConnectionStringParser.readTill(s, "]:");
					if(readForwardResult == null) {
						ret.add(new Host(s, defPort)); // bracketed host without a port
					} else {
						ret.add(new Host(readForwardResult.getRead() + "]",
								ConnectionStringParser.tryParse(readForwardResult.getRemain(), defPort)));
					}
				} else {
					String[] split1 = s.split(":");
					if(split1.length == 2) {
						ret.add(new Host(split1[0], ConnectionStringParser.tryParse(split1[1], defPort))); // just host, port
					} else {
						// More than one ":" outside brackets leaves the port unknown (-1).
						ret.add(new Host(split1[0], -1)); // unexpected format, port unknown
					}
				}
			} else {
				ret.add(new Host(s, defPort)); // no : we are just the host
			}
		}
		return ret;
	}

	private Set<Host> parseAsMySQLTNS(String hosts) {
		String[] split = hosts.split(",");
		Set<Host> ret = new HashSet<>();
		for(String s : split) {
			// Each comma-separated entry is wrapped in parentheses so it parses as a child of a
			// "description" node.
			TNSMapEntry tnsMapEntry = new TNSMapEntry("description", "(" + s + "))");
			for(TNSMapEntry child : tnsMapEntry.children) {
				TNSMapEntry protocol = ConnectionStringParser.find(child, "protocol");
				// Named-pipe addresses have no port, so they are recorded as "pipe:" plus the
				// path, or "pipe:default".
				if(protocol != null && protocol.value.equalsIgnoreCase("pipe")) {
					TNSMapEntry path = ConnectionStringParser.find(child, "path");
					ret.add(new Host("pipe:" + (path == null ? "default" : path.value), -1));
				} else {
					ret.add(ConnectionStringParser.parseHost(child, defPort));
				}
			}
		}
		return ret;
	}
}
