/*
 * Holds one parse outcome: log name, grammar context, parse type, typed data and whether reading
 * stopped at the line limit. Each subclass fixes T and the type, and every field is set once in
 * the constructor.
 */
package com.valbevan.fusionreactor.plugin.logging.parser;

import com.valbevan.fusionreactor.plugin.logging.renderer.data.LogContext;

public abstract class ParseResult<T> {

	private final String logName;

	private final LogContext context;

	private final IArchiveParser.ParseType type;

	private final T data;

	private final boolean truncated;

	public ParseResult(final String logName, final LogContext context, final IArchiveParser.ParseType type, final T data,
			final boolean truncated) {
		// Only data may be null; a null name, context or type fails construction with a
		// NullPointerException.
		if (logName == null || context == null || type == null) {
			throw new NullPointerException("Parameters are null");
		}
		this.logName = logName;
		this.context = context;
		this.type = type;
		this.data = data;
		this.truncated = truncated;
	}

	/**
	 * @return the logName
	 */
	public String getLogName() {
		return logName;
	}

	/**
	 * @return the context
	 */
	public LogContext getContext() {
		return context;
	}

	/**
	 * @return the type
	 */
	public IArchiveParser.ParseType getType() {
		return type;
	}

	/**
	 * @return the data
	 */
	public T getData() {
		return data;
	}

	public boolean isTruncated() {
		return truncated;
	}

}
