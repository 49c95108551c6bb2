package com.valbevan.fusionreactor.toolkit.db;

import com.valbevan.fusionreactor.toolkit.db.ParseResult.Host;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parses Oracle thin URLs, either in TNS form after "@(" or as host:port.
 */
public class oracle implements IConnectionParser {
	private static final int DEFAULT_PORT = 1521;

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
		ReadForwardResult readForwardResult = ConnectionStringParser.readTill(connectionString, "@(");
		if(readForwardResult != null) { // from user perspective we take e.g. @(desc...)) vs @host:port
			return parseAsTNS(connectionString, subProt, prots, readForwardResult);
		} else {
			// With no hint, all text after "@" is the host on port 1521, and empty text gives
			// localhost.
			if(remain == null) { // we did not get a hint so lets just take everything after the @ as the host
				readForwardResult = ConnectionStringParser.readTill(connectionString, "@");
				String localhost = readForwardResult != null ? readForwardResult.getRemain() : "";
				Set<Host> hosts = Collections.singleton(new Host(localhost == null || localhost.isEmpty() ? "localhost" : localhost, DEFAULT_PORT));
				return new ParseResult("default", hosts, subProt, prots, new HashMap<String, String>());
			}
			// Hint provided - so simply treat this as host:port
			readForwardResult = ConnectionStringParser.readTill(remain.getRead(), "@");
			String localhost = readForwardResult.getRemain();
			ReadForwardResult portAndService = remain.readTill(":");
			String port = portAndService.getRead();
			// Trailing ";" characters are removed from the service name, e.g. "orcl;;" becomes
			// "orcl".
			String db = trim(portAndService.getRemain(), ";");
			Set<Host> hosts = Collections.singleton(new Host(localhost, ConnectionStringParser.tryParse(port, DEFAULT_PORT)));
			return new ParseResult(db, hosts, subProt, prots, new HashMap<String, String>());
		}
	}

	private ParseResult parseAsTNS(String connectionString, String subProt, Set<String> prots, ReadForwardResult readForwardResult) {
		// The "(" consumed by the "@(" delimiter is put back so the description parses as a whole.
		String check = "(" + readForwardResult.getRemain();
		readForwardResult = ConnectionStringParser.readTill(check, "=");
		if(readForwardResult == null) {
			// Callers get null here when the TNS text has no "=".
			return null;
		}
		TNSMapEntry tnsMapEntry = new TNSMapEntry(readForwardResult.getRead(), readForwardResult.getRemain());
		Set<Host> hosts;
		// Whichever of address or address_list is found decides between a single host and several
		// hosts.
		TNSMapEntry addresses = ConnectionStringParser.find(tnsMapEntry, "address", "address_list");
		if(addresses == null) {
			hosts = Collections.singleton(new Host("localhost", DEFAULT_PORT));
		} else if(addresses.key.equalsIgnoreCase("address")) {
			hosts = Collections.singleton(ConnectionStringParser.parseHost(addresses, DEFAULT_PORT));
		} else if(addresses.key.equalsIgnoreCase("address_list")) {
			hosts = new HashSet<>();
			List<TNSMapEntry> children = addresses.children;
			for(TNSMapEntry child : children) {
				hosts.add(ConnectionStringParser.parseHost(child, DEFAULT_PORT));
			}
		} else {
			hosts = Collections.singleton(new Host("localhost", DEFAULT_PORT));
		}
		TNSMapEntry connectDataEntry = ConnectionStringParser.find(tnsMapEntry, "connect_data");
		if(connectDataEntry == null) {
			return new ParseResult("default", hosts, subProt, prots, new HashMap<String, String>());
		}
		Map<String, String> props = connectDataEntry.toMap();
		// The first of sid, SERVICE_NAME or INSTANCE_NAME found names the database.
		TNSMapEntry db = ConnectionStringParser.find(connectDataEntry, "sid", "SERVICE_NAME", "INSTANCE_NAME");
		return new ParseResult(db == null ? "default" : db.value, hosts, subProt, prots, props);

	}

	private String trim(String remain, String lasts) {
		// Repeated suffixes are all stripped, not only the last one.
		while(remain.endsWith(lasts)) {
			remain = remain.substring(0, remain.length() - lasts.length());
		}
		return remain;
	}
}
