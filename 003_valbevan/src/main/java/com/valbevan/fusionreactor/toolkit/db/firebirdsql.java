package com.valbevan.fusionreactor.toolkit.db;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class firebirdsql implements IConnectionParser
{
	private int length = "jdbc:firebirdsql:".length();
	private static final HashSet<String> ALLOWED = new HashSet<String>(Arrays.asList("local", "embedded", "native"));

	@Override
	public ParseResult parse(String connectionString, String subProt, Set<String> prots, ReadForwardResult remain)
	{
		if (connectionString.startsWith("jdbc:firebirdsql://"))
		{
			return new mysql(3050).parse(connectionString, subProt, prots, remain);
		}
		// The returned set is the same prots object, so later checks and the result use the
		// filtered set.
		derby.filterProts(prots, ALLOWED);

		ReadForwardResult propertiesResult = ConnectionStringParser.readTill(connectionString, "?");
		String dbRaw = propertiesResult == null ? connectionString : propertiesResult.getRead();

		String substring = dbRaw.substring(length);
		ReadForwardResult result = ConnectionStringParser.readTill(substring, ":");

		Map<String, String> props = propertiesResult == null ? new HashMap<String, String>() : ConnectionStringParser.parseProperties(propertiesResult.getRemain());

		if (prots.contains("native"))
		{
			String host, port, db;

			// Native form is host/port:db, or host:db with port 3050 when no '/' precedes the first ':'.
			ReadForwardResult resultForPort = result.readTill("/");
			// "native:h/3051:/db" gives host h, port 3051 and database /db. For "native:h:/db" the
			// text before '/' is "h:", which contains ':', so the else branch gives host h and
			// database /db.
			if (resultForPort != null && !resultForPort.getRead().contains(":"))
			{
				host = resultForPort.getRead();
				ReadForwardResult resultForDb = resultForPort.readTill(":");
				port = resultForDb.getRead();
				db = resultForDb.getRemain();
			}
			else
			{
				ReadForwardResult resultForDb = result.readTill(":");
				host = resultForDb.getRead();
				port = "3050";
				db = resultForDb.getRemain();
			}

			return new ParseResult(db, Collections.singleton(new ParseResult.Host(host, ConnectionStringParser.tryParse(port, 3050))), subProt, prots, props);
		}

		// "embedded:/db.fdb" becomes the database "file:/db.fdb" on the placeholder host
		// "embedded" with port -1.
		return new ParseResult("file:"+result.getRemain(), Collections.singleton(new ParseResult.Host("embedded", -1)), subProt, prots, props);
	}
}
