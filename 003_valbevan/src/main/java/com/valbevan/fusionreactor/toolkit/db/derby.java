package com.valbevan.fusionreactor.toolkit.db;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class derby implements IConnectionParser
{
	private static final int length = "jdbc:derby:".length();
	private static final HashSet<String> ALLOWED = new HashSet<String>(Arrays.asList("memory", "classpath", "jar", "directory"));

	@Override
	public ParseResult parse(String connectionString, String subProt, Set<String> prots, ReadForwardResult remain)
	{
		if (connectionString.startsWith("jdbc:derby://"))
		{
			return new mysql(1527).parse(connectionString, subProt, prots, remain);
		}

		String dbRaw;
		Map<String, String> props;
		ReadForwardResult result = ConnectionStringParser.readTill(connectionString, ";");
		if (result == null)
		{
			props = new HashMap<String, String>();
			dbRaw = connectionString;
		}
		else
		{
			props = ConnectionStringParser.parseProperties(result.getRemain());
			dbRaw = result.getRead();
		}

		// "jdbc:derby:memory:db;create=true" gives "memory:db" with protocols {memory}.
		// "jdbc:derby:db" has no allowed protocol, so it becomes "file:db".
		String substring = dbRaw.substring(length);
		Set<String> subprotocols = filterProts(prots, ALLOWED);
		return new ParseResult((subprotocols.size() == 0 ? "file:" : "") + substring, Collections.singleton(new ParseResult.Host("embedded", -1)), subProt, subprotocols, props);
	}

	/**
	 * Removes entries from the set passed in and returns that same set, so the caller's protocol
	 * set is changed in place.
	 */
	static Set<String> filterProts(Set<String> prots, Set<String> allowed)
	{
		Iterator<String> iterator = prots.iterator();
		while (iterator.hasNext())
		{
			String prot = iterator.next();
			if (!allowed.contains(prot))
			{
				iterator.remove();
			}
		}
		return prots;
	}
}
