/*
 * Holds one split of a string: the text before a delimiter, the text after it, and the delimiter
 * that was found. Chaining readTill on the remainder walks through a string one delimiter at a
 * time, as the connection parsers do.
 */
package com.valbevan.fusionreactor.toolkit.db;

public class ReadForwardResult
{

	private String read;
	private String remain;
	private String delimiter;

	public ReadForwardResult(String read, String remain, String delimiter)
	{
		this.delimiter = delimiter;
		this.read = read;
		this.remain = remain;
	}

	public String getRead()
	{
		return read;
	}

	public String getRemain()
	{
		return remain;
	}

	public String getDelimiter()
	{
		return delimiter;
	}

	/**
	 * Splits the remainder, so readForwardTill("a:b:c", ":").readTill(":") reads "b" and leaves
	 * "c".
	 */
	public ReadForwardResult readTill(String... lookFor)
	{
		return readForwardTill(getRemain(), lookFor);
	}

	/*
	 * Splits str at the first entry of lookFor (in order) that str contains; returns null if none is found.
	 */
	static ReadForwardResult readForwardTill(String str, String... lookFor)
	{
		for (String look : lookFor)
		{
			int index = str.indexOf(look);
			if (index != -1)
			{
				// With "a:b:c" and ":", index is 1, read is "a" and remain starts at index 1 + 1 =
				// 2, giving "b:c".
				int endIndex = index + look.length() - 1;
				String result = str.substring(0, index);
				String remain = str.substring(endIndex + 1);
				return new ReadForwardResult(result, remain, look);
			}
		}

		return null;
	}

}
