/*
 * Builds a tree from parenthesised key=value text. A value that contains '(' becomes a list of
 * children, and any other value becomes a leaf string with its trailing ')' removed. The static
 * helpers in ConnectionStringParser cut out each balanced group and split it at its first '='.
 */
package com.valbevan.fusionreactor.toolkit.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class TNSMapEntry
{

	final List<TNSMapEntry> children = new ArrayList<TNSMapEntry>();
	final String key;
	final String value;

	TNSMapEntry(String key, String value)
	{
		this.key = ftrim(key, "(");
		// The value text ends with the ')' that closes this entry, so "h)" becomes the leaf value
		// "h"; nested entries get a null value.
		this.value = value.contains("(") ? null : value.substring(0, value.length() - 1);

		if (this.value == null)
		{
			ReadForwardResult result = ConnectionStringParser.readTillClosing(value.substring(0, value.length() - 1), '(', ')');
			// For the value "(HOST=h)(PORT=1))" the final ')' is dropped, and "(HOST=h)" and then
			// "(PORT=1)" are cut out as children HOST=h and PORT=1; the loop ends when an empty
			// remainder gives a null read.
			while (result != null && result.getRead() != null)
			{
				ReadForwardResult keyAndValue = ConnectionStringParser.readTill(result.getRead(), "=");
				children.add(new TNSMapEntry(keyAndValue.getRead(), keyAndValue.getRemain()));
				result = ConnectionStringParser.readTillClosing(result.getRemain(), '(', ')');
			}
		}
	}

	private String ftrim(String key, String cha)
	{
		String tmp = key;
		while (tmp.startsWith(cha))
		{
			tmp = tmp.substring(1);
		}
		return tmp;
	}

	Map<String, String> toMap()
	{
		Map<String, String> map = new HashMap<String, String>();
		for (TNSMapEntry child : children)
		{
			// Nested children put null values, and a repeated key keeps the last child's value.
			map.put(child.key, child.value);
		}
		return map;
	}
}
