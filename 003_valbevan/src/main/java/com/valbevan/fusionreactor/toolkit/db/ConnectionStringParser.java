/*
 * Breaks a "jdbc:" connection string into a sub-protocol, a chain of purely alphanumeric protocol
 * segments and a remainder, then hands these to a parser chosen by sub-protocol name. The
 * remainder is stored in forwardResult, which is advanced by chained readTill calls. A
 * "fusionreactor" sub-protocol wraps another URL in braces; that URL is parsed recursively, and
 * its result is tagged and merged with the properties that follow the braces. The static helpers
 * split property lists, ports and parenthesised or brace-delimited text, and the per-database
 * parsers share them.
 */
package com.valbevan.fusionreactor.toolkit.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConnectionStringParser
{
	private final String connectionString;

	private ReadForwardResult forwardResult;
	private String subProtocol;
	/**
	 * Insertion order is kept, so protocols appear in the order they occur in the string.
	 */
	private Set<String> protocols = new LinkedHashSet<String>();

	private ConnectionStringParser(String connectionString)
	{
		this.connectionString = connectionString;
	}

	public static ParseResult parseConnectionString(String connectionString)
	{
		// The prefix is compared case-insensitively; anything else yields null rather than an
		// exception.
		if (!connectionString.regionMatches(true, 0, "jdbc:", 0, 5))
		{
			return null;
		}
		return new ConnectionStringParser(connectionString).parse();
	}

	/**
	 * Pairs are separated by ';', '?' or '&', so "db;a=1&b" gives {a=1, b=""}; empty parts from
	 * leading or repeated separators are skipped.
	 */
	static Map<String, String> parseProperties(String remain)
	{
		Map<String, String> map = new HashMap<String, String>();
		if (remain == null || remain.isEmpty())
		{
			return map;
		}

		String[] split = remain.split(";|\\?|&");
		if (split.length == 0)
		{
			return map;
		}

		for (String part : split)
		{
			if (part == null || part.isEmpty())
			{
				continue;
			}
			String[] split1 = part.split("=");
			// "a" alone gives an empty value; a pair with more than one '=' is dropped.
			if (split1.length == 2) map.put(split1[0], split1[1]);
			else if (split1.length == 1) map.put(split1[0], "");
		}

		return map;
	}

	static ParseResult.Host parseHost(final TNSMapEntry addresses, int defPort)
	{
		TNSMapEntry host = find(addresses, "host");
		TNSMapEntry port = find(addresses, "port");

		// A missing host becomes "localhost", and a missing or non-numeric port becomes defPort.
		return new ParseResult.Host(host == null ? "localhost" : host.value, port == null ? defPort : tryParse(port.value, defPort));
	}

	/**
	 * Children are scanned in order and each is tested against every key, so child order, not key
	 * order, decides which match is returned.
	 */
	static TNSMapEntry find(final TNSMapEntry tnsMapEntry, String... keys)
	{
		List<String> asList = Arrays.asList(keys);

		List<TNSMapEntry> children = tnsMapEntry.children;
		for (TNSMapEntry child : children)
		{
			for (String key : asList)
			{
				if (child.key.equalsIgnoreCase(key))
				{
					return child;
				}
			}
		}
		return null;
	}

	/**
	 * Matches the key case-insensitively and returns the value of the first entry found.
	 */
	static String find(Map<String, String> props, String key)
	{
		String ky = null;
		for (Map.Entry<String, String> entry : props.entrySet())
		{
			if (entry.getKey().equalsIgnoreCase(key))
			{
				ky = entry.getKey();
				break;
			}
		}
		return props.get(ky);
	}

	private ParseResult parse()
	{
		// jdbc:subProtocol:dbProtocol:
		forwardResult = readTill(connectionString, ":").readTill(":");
		if (forwardResult == null)
		{
			forwardResult = readTill(connectionString, ":");
			subProtocol = forwardResult.getRemain();
			forwardResult = forwardResult.readTill(":");
		}
		else
		{
			subProtocol = forwardResult.getRead();
			forwardResult = forwardResult.readTill(":");
		}

		// With "jdbc:derby:memory:db", "memory" is added and the next read finds no ':', so
		// forwardResult becomes null and the loop ends; a segment such as "//h" fails the check
		// instead.
		while (isProtocol())
		{
			protocols.add(forwardResult.getRead());
			forwardResult = forwardResult.readTill(":");
		}

		if (subProtocol.equalsIgnoreCase("fusionreactor"))
		{
			ReadForwardResult braceResult = readTill(connectionString, "{");
			if (braceResult == null)
			{
				return null;
			}
			// A '{' is prepended to the text after the first brace so that the count starts at 1
			// and the read ends at the matching '}'. The outer braces are then stripped before the
			// recursive parse.
			ReadForwardResult result = readTillClosing("{" + braceResult.getRemain(), '{', '}');
			String read = result.getRead();
			ParseResult parseResult = parseConnectionString(read.substring(1, read.length() - 1));
			if (parseResult == null)
			{
				return null;
			}
			Set<String> strings = new HashSet<String>(parseResult.getSubprotocols());

			strings.add("fusionreactor");
			strings.add("wrapper");

			Map<String, String> properties = parseResult.getProperties();
			// Properties written after the closing brace are added to the inner result's property
			// map and override inner keys of the same name.
			properties.putAll(parseProperties(result.getRemain()));
			return new ParseResult(parseResult.getDatabaseName(), parseResult.getHosts(), parseResult.getSubprotocol(), strings, properties);
		}

		IConnectionParser parser = getParser();
		if (parser == null)
		{
			return null;
		}

		return parser.parse(connectionString, subProtocol, protocols, forwardResult);
	}

	private IConnectionParser getParser()
	{
		// A few sub-protocol names map to fixed parsers. Any other name is looked up as a class of
		// that lowercase name in this package and instantiated; if that fails, mysql(-1) is used.
		if (subProtocol.equalsIgnoreCase("informix-sqli"))
		{
			return new informixsqli();
		}
		if (subProtocol.toLowerCase().equalsIgnoreCase("macromedia_direct"))
		{
			return new sqlserver();
		}
		if (subProtocol.toLowerCase().equalsIgnoreCase("mariadb"))
		{
			return new mysql();
		}
		if(subProtocol.toLowerCase().equalsIgnoreCase("postgresql"))
		{
			return new mysql(5432);
		}

		if (subProtocol.toLowerCase().equalsIgnoreCase("jtds"))
		{
			return new mysql(1433);
		}

		Class<?> aClass;
		try
		{
			aClass = Class.forName("com.valbevan.fusionreactor.toolkit.db." + subProtocol.toLowerCase(), false, getClass().getClassLoader());
			return (IConnectionParser) aClass.newInstance();
		}
		catch (Exception e)
		{
			return new mysql(-1);
		}
	}

	private boolean isProtocol()
	{
		if (forwardResult == null)
		{
			return false;
		}

		String read = forwardResult.getRead();
		if (read == null || read.isEmpty())
		{
			return false;
		}

		// Only a non-empty segment of letters and digits counts as a protocol, so "memory"
		// qualifies while "//h" and "h/db" do not.
		return read.matches("[A-Za-z0-9]*");
	}

	/**
	 * "a:b:c" yields [a, b, c]. An empty tail after the last ':' is dropped, so "a:" yields [a],
	 * and text with no ':' comes back as a single element.
	 */
	static String[] parseSubs(String subprots)
	{
		if (subprots == null || subprots.isEmpty())
		{
			return new String[0];
		}
		List<String> strings = new ArrayList<String>();

		ReadForwardResult readForwardResult = readTill(subprots, ":");
		if (readForwardResult == null)
		{
			strings.add(subprots);
		}
		while (readForwardResult != null)
		{
			strings.add(readForwardResult.getRead());

			ReadForwardResult tmp = readForwardResult.readTill(":");
			String remain = readForwardResult.getRemain();

			if (tmp == null && (remain != null && !remain.isEmpty()))
			{
				strings.add(remain);
			}
			readForwardResult = tmp;
		}

		return strings.toArray(new String[strings.size()]);
	}

	static ReadForwardResult readTill(String str, String... lookFor)
	{
		return ReadForwardResult.readForwardTill(str, lookFor);
	}

	/**
	 * Any text that is not an integer, such as "abc", yields defaultPort.
	 */
	static int tryParse(String port, int defaultPort)
	{
		try
		{
			return Integer.valueOf(port);
		}
		catch (NumberFormatException nfe)
		{
			return defaultPort;
		}
	}

	/**
	 * The input must start with the open character, otherwise the count is 0 after the first
	 * character and only that character is read. "{a{b}c}x" gives read "{a{b}c}" and remain "x";
	 * if the braces never balance, both fields are null.
	 */
	static ReadForwardResult readTillClosing(String str, char open, char close)
	{
		char[] chars = str.toCharArray();
		int count = 0;
		String read = null, remain = null;
		for (int i = 0; i < chars.length; i++)
		{
			char aChar = chars[i];

			if (aChar == open)
			{
				count++;
			}
			else if (aChar == close)
			{
				count--;
			}

			if (count == 0)
			{
				read = str.substring(0, i + 1);
				remain = str.substring(i + 1);
				break;
			}
		}
		return new ReadForwardResult(read, remain, String.valueOf(open) + String.valueOf(close));
	}
}
