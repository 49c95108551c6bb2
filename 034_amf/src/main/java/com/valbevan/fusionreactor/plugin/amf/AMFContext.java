package com.valbevan.fusionreactor.plugin.amf;

import com.valbevan.apm.transit.api.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Per-request context for AMF messages. While live, every getter reads fresh from the processor;
 * freeze() takes a final snapshot and drops the processor, so after that only the cached copies
 * are served.
 */
public class AMFContext extends Context
{

	public static final String AMF_CONTEXT_ID = "com.valbevan.fusionreactor.plugin.amf.AMFContext";
	public static final String AMF_CONTEXT_NAME = "AMF Messages";

	public Map<Object, Object> messages = new LinkedHashMap<Object, Object>();

	private AMFConfiguration configuration;

	private AMFStreamProcessor processor;

	private String[] logMessages;

	private String[] shortDescs;

	public AMFContext(AMFConfiguration configuration, AMFStreamProcessor processor)
	{

		super(AMF_CONTEXT_ID, AMF_CONTEXT_NAME);
		this.configuration = configuration;
		this.processor = processor;
	}

	public Map<Object, Object> getPayload()
	{

		// Once frozen, isLive() is false and the snapshot taken in freeze() is returned instead of
		// calling the now null processor.
		if (isLive())
		{

			AMFDecorationDescriptor dd = processor.getDecorations();
			messages = dd.getDecorations();
		}

		return messages;
	}

	public String[] getShortDecoration()
	{

		if (isLive())
		{

			AMFDecorationDescriptor dd = processor.getDecorations();
			shortDescs = dd.getShortRequestDecorations();
		}

		return shortDescs;
	}

	/**
	 * The snapshot must be taken before processor is cleared. Getters called on a frozen context
	 * rely on these fields. The transaction freezes its contexts when it closes, before the
	 * interposers are told it finished, so the streams are finished here first to hand over their
	 * last buffers.
	 */
	public void freeze()
	{

		processor.finishing();
		AMFDecorationDescriptor dd = processor.getDecorations();

		messages = dd.getDecorations();

		shortDescs = dd.getShortRequestDecorations();

		logMessages = new String[]
		{ dd.getLogString() };

		processor = null;
		dd = null;

		zero();

		super.freeze();

	}

	private void zero()
	{

		configuration = null;
		processor = null;

	}

	public String[] getLogFields()
	{

		// Recomputed on every call while live, so the log string follows the messages received so
		// far.
		if (isLive())
			logMessages = new String[]
			{ processor.getDecorations().getLogString() };

		return logMessages;

	}

}
