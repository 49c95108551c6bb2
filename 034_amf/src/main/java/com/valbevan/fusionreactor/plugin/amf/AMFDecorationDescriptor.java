/*
 * Decodes the raw AMF buffers captured for a transaction and renders them as nested ordered maps
 * for display, plus an HTML description, short request strings and a log string. Callers pass in
 * lists of BufferWrapper for the input and output sides. materialize decodes each buffer with
 * AMF3Deserializer into inputMessages and outputMessages, then createUxReturnList and
 * materializeForUx turn each message into display maps that become the decorations. Until freeze,
 * every getter that materializes decodes all buffers again. freeze runs a last materialize, clears
 * the buffer lists and sets frozen, so later calls reuse the decoded messages.
 */
package com.valbevan.fusionreactor.plugin.amf;

import com.valbevan.fusionreactor.plugin.HeaderString;
import com.valbevan.fusionreactor.plugin.amf.types.AMF3Deserializer;
import com.valbevan.fusionreactor.plugin.amf.types.AMFBody;
import com.valbevan.fusionreactor.plugin.amf.types.AMFExternalObject;
import com.valbevan.fusionreactor.plugin.amf.types.AMFHeader;
import com.valbevan.fusionreactor.plugin.amf.types.AMFMessage;
import com.valbevan.fusionreactor.plugin.amf.types.AMFMixedArray;
import com.valbevan.fusionreactor.plugin.amf.types.AMFObject;
import com.valbevan.fusionreactor.plugin.amf.types.AMFObjectWithClassInstance;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class AMFDecorationDescriptor
{

	/**
	 * This default text stays in place unless materialize finds at least one input or output
	 * message.
	 */
	private String desc = "<b>No AMF data is available for this request.</b>  The request or response for this transaction did not contain AMF data, or the AMF dissector could not locate one or more AMF messages in the stream.";

	/**
	 * Stays null until a materialize call finds a message, so getDecorations can return null.
	 */
	private Map<Object, Object> decorations;

	/**
	 * Lists of BufferWrapper held by reference from the constructor. A list can be null for a side
	 * that was not captured, and freeze clears both lists.
	 */
	LinkedList inputBuffers;
	LinkedList outputBuffers;

	/**
	 * Each list has one entry per buffer, in buffer order, with null for a buffer that could not
	 * be decoded.
	 */
	LinkedList<AMFMessage> inputMessages = new LinkedList<AMFMessage>();
	LinkedList<AMFMessage> outputMessages = new LinkedList<AMFMessage>();

	private boolean frozen = false;
	/**
	 * When true, messages are listed from index 0 upward; when false, from the last index down.
	 */
	private boolean forwards = true;

	/**
	 * Leaves both buffer lists null, so materialize returns at once and the description and
	 * decorations keep their initial values.
	 */
	public AMFDecorationDescriptor()
	{

	}

	public AMFDecorationDescriptor(LinkedList inputBuffers, LinkedList outputBuffers, boolean forwards)
	{

		this.inputBuffers = inputBuffers;
		this.outputBuffers = outputBuffers;
		this.forwards = forwards;
	}

	public String getUxTabTitle()
	{

		return "AMF";

	}

	public String getUxMainTitle()
	{

		return "AMF Dissector";

	}

	public String getUxDescriptionHtml()
	{

		materialize();

		return desc;
	}

	public Map<Object, Object> getDecorations()
	{

		materialize();

		return decorations;

	}

	public void setDecorations(Map<Object, Object> decorations)
	{

		this.decorations = decorations;
	}

	public void setDescription(String text)
	{

		desc = text;
	}

	/**
	 * Joins the request strings of every non-null input body with commas; bodies "A" and "B" give
	 * "A,B". It does not materialize, so it reads inputMessages as last filled and returns "" if
	 * nothing has been decoded yet.
	 */
	public String getLogString()
	{

		StringBuffer amfMethodsBuffer = new StringBuffer();
		for (int i = 0; i < inputMessages.size(); i++)
		{
			AMFMessage message = inputMessages.get(i);
			if (message != null)
			{
				Iterator it = message.getBodies().iterator();
				while (it.hasNext())
				{
					AMFBody body = (AMFBody) it.next();

					if (body != null)
					{

						if (amfMethodsBuffer.length() != 0)
							amfMethodsBuffer.append(",");

						amfMethodsBuffer.append(body.getRequestString());

					}
				}
			}
		}

		return amfMethodsBuffer.toString();
	}

	/**
	 * Decodes both sides, then, if any message exists, rewrites the description with the counts
	 * and rebuilds the decoration map with the input section before the output section. Example: 2
	 * input and 0 output messages give counts 2 and 0 and a map holding only "Input Messages".
	 * With no messages, the previous description and decorations are left as they were.
	 */
	private synchronized void materialize()
	{

		if (inputBuffers == null && outputBuffers == null)
			return;

		if (inputBuffers != null)
		{

			materialize(inputBuffers, inputMessages);
		}
		if (outputBuffers != null)
		{

			materialize(outputBuffers, outputMessages);
		}

		if (outputMessages.size() > 0 || inputMessages.size() > 0)
		{

			setDescription("Input messages available: <b>" + inputMessages.size() + "</b>; Output messages available: <b>"
					+ outputMessages.size() + "</b>");

			Map<Object, Object> returnmap = new LinkedHashMap<Object, Object>();

			if (inputMessages.size() > 0)
			{

				Map<Object, Object> mp = new HashMap<Object, Object>();
				returnmap.put(new HeaderString("Input Messages"), createUxReturnList(inputMessages, forwards));
			}

			if (outputMessages.size() > 0)
			{

				returnmap.put(new HeaderString("Output Messages"), createUxReturnList(outputMessages, forwards));
			}

			setDecorations(returnmap);
		}
	}

	/**
	 * Rebuilds the message list from scratch, one entry per buffer; a null entry marks a missing
	 * buffer or one that failed both ways to decode. The buffers are kept until freeze(), so each
	 * call decodes them all again.
	 */
	private synchronized void materialize(LinkedList buffers, LinkedList<AMFMessage> messages)
	{

		if (frozen)
			return;

		messages.clear();

		for (int i = 0; i < buffers.size(); i++)
		{

			BufferWrapper bp = (BufferWrapper) buffers.get(i);

			byte[] buffer = bp.getBuffer();

			if (buffer == null)
			{

				messages.add(null);
			}
			else
			{

				AMF3Deserializer des = new AMF3Deserializer();

				AMFMessage message = null;

				try
				{

					// Full AMF message decoding is tried first; on IOException the same buffer is
					// retried with deserializeAsData, and if both fail the message stays null.
					message = des.deserialize(buffer);

				}
				catch (IOException ioe)
				{

					try
					{

						message = des.deserializeAsData(buffer);

					}
					catch (IOException ioe2)
					{

						message = null;

					}

				}

				// A truncated buffer always yields a non-null message, empty if decoding failed,
				// so the display shows the truncation warning rather than "Message Unavailable".
				if (bp.isTruncated())
				{

					if (message == null)
						message = new AMFMessage();
					message.setTruncated();
				}

				if (message != null)
				{

					message.setInfoString(bp.toString());
				}

				messages.add(message);

			}
		}

	}

	/**
	 * Iterates by index, forwards or backwards, and keys entries with the original index, so only
	 * the order changes. Example: 3 messages shown backwards give keys Message [2], Message [1],
	 * Message [0]. A null entry becomes a warning map under its bare index.
	 */
	private Map<Object, Object> createUxReturnList(LinkedList<AMFMessage> messages, boolean forwards)
	{

		Map<Object, Object> map = new LinkedHashMap<Object, Object>();

		for (int i = forwards ? 0 : (messages.size() - 1); forwards ? i < messages.size() : i >= 0; i = forwards ? i + 1 : i - 1)
		{

			Object message = messages.get(i);

			if (message == null)
			{

				Map<Object, Object> list = new LinkedHashMap<Object, Object>();
				list.put(new HeaderString("[AMF Decoder Warning]"), "Message Unavailable: either corrupt or structure unknown.");
				map.put(new HeaderString(String.valueOf(i)), list);
			}
			else
			{

				Map<Object, Object> list = new LinkedHashMap<Object, Object>();

				// Resets cycle tracking so each message starts with an empty set of objects being
				// expanded.
				expanding.clear();
				Map<Object, Object> matrializeedMessage = materializeForUx((AMFMessage) message, null);

				// The information and truncation warning go in before putAll, so they come first
				// in the ordered map.
				list.put(new HeaderString("[Message Information]"), ((AMFMessage) message).getInfoString());

				if (((AMFMessage) message).isTruncated())
				{
					list
							.put(
									new HeaderString("[AMF Decoder Warning]"),
									"Message Truncated:  not all message data was buffered.  Consider enlarging the AMF reception buffer in the AMF Dissector Plugin's Configuration Page.");
				}

				list.putAll(matrializeedMessage);

				map.put(new HeaderString("Message [" + String.valueOf(i) + "]"), list);

			}

		}

		return map;
	}

	/**
	 * Incremented once for each class-instance object that materializeForUx expands, across every
	 * render of this descriptor; this class only increments it.
	 */
	public int classInstanceCount = 0;

	/**
	 * Objects on the current recursion path, compared by identity. Each is removed when its
	 * expansion finishes, so a value shared by two siblings without forming a cycle is expanded in
	 * both places.
	 */
	private final IdentityHashMap<Object, Boolean> expanding = new IdentityHashMap<Object, Boolean>();

	/**
	 * Recursively turns an AMF value into nested ordered maps for display. Cycles are cut where a
	 * value is the same object as any value currently being expanded above it.
	 */
	private Map<Object, Object> materializeForUx(Object amfObject, Object previousObject)
	{

		Map<Object, Object> retmap = new LinkedHashMap<Object, Object>();

		if (amfObject == null)
		{

			retmap.put("[Null]", null);
			return retmap;
		}

		// The test is by identity, so objects that are equal but distinct are still expanded.
		if (expanding.containsKey(amfObject))
		{

			retmap.put("[Recursive Reference]", null);
			return retmap;
		}
		expanding.put(amfObject, Boolean.TRUE);

		if (amfObject instanceof AMFMessage)
		{

			AMFMessage amfMessage = (AMFMessage) amfObject;

			Map headerMap = null;
			for (int i = 0; i < amfMessage.getHeaders().size(); i++)
			{

				AMFHeader amfHeader = (AMFHeader) amfMessage.getHeaders().get(i);

				headerMap = materializeForUx(amfHeader, null);

				retmap.put("Header [" + i + "]", headerMap);
			}
			Map<Object, Object> bodyMap = new LinkedHashMap<Object, Object>();
			for (int i = 0; i < amfMessage.getBodies().size(); i++)
			{

				AMFBody amfBody = (AMFBody) amfMessage.getBodies().get(i);

				bodyMap = materializeForUx(amfBody, null);

				retmap.put("Body [" + i + "]", bodyMap);
			}

			// A message with neither headers nor bodies is shown as a single "[Empty]" entry.
			if (amfMessage.getBodies().size() == 0 && amfMessage.getHeaders().size() == 0)
				retmap.put("[Empty]", null);

		}
		else if (amfObject instanceof AMFHeader)
		{

			AMFHeader amfHeader = (AMFHeader) amfObject;
			retmap.put("key", makeSafe(amfHeader.getName()));
			retmap.put("required", String.valueOf(amfHeader.isRequired()));
			retmap.put("value", amfHeader.getContent());
		}
		else if (amfObject instanceof AMFBody)
		{

			AMFBody amfBody = (AMFBody) amfObject;

			retmap.put("destination", makeSafe(amfBody.getDestination()));
			retmap.put("serviceName", makeSafe(amfBody.getServiceName()));
			retmap.put("serviceMethod", makeSafe(amfBody.getServiceMethodName()));

			if (amfBody.getTarget() != null && !amfBody.getTarget().equals("null"))
				retmap.put("target", makeSafe(amfBody.getTarget()));

			retmap.put("response", amfBody.getResponse());

			retmap.put("value", materializeForUx(amfBody.getValue(), null));

		}
		else if (amfObject instanceof AMFExternalObject)
		{

			AMFExternalObject amfExternalObject = (AMFExternalObject) amfObject;

			// The wrapped data is read as an AMFObject; when there is none, the external object
			// itself is read as a map of its own keys.
			AMFObject amfInternalObject = (AMFObject) amfExternalObject.getData();

			if (amfInternalObject == null)
				amfInternalObject = amfExternalObject;

			if (amfInternalObject != null)
			{

				Set set = amfInternalObject.keySet();

				Iterator iter = set.iterator();

				while (iter.hasNext())
				{

					Object key = iter.next();
					Object value = amfInternalObject.get(key);

					// A value identical to the containing object is shown as a recursive
					// reference. When both are null, as for top-level values whose previousObject
					// is null, a null value shows as "" instead of "[Null]".
					if (value == previousObject)
					{

						retmap.put(key, (value == null ? "" : "[Recursive Reference]"));
					}
					else
					{

						retmap.put(key, materializeForUx(value, amfInternalObject));

					}
				}
			}

		}
		else if (amfObject instanceof AMFObjectWithClassInstance)
		{

			AMFObjectWithClassInstance amfObjectWithClassInstance = (AMFObjectWithClassInstance) amfObject;

			classInstanceCount++;

			Set set = amfObjectWithClassInstance.keySet();

			Iterator iter = set.iterator();

			Map<Object, Object> innerMap = new LinkedHashMap<Object, Object>();

			while (iter.hasNext())
			{

				Object key = iter.next();
				Object value = amfObjectWithClassInstance.get(key);

				if (value == previousObject)
				{
					retmap.put(key, (value == null ? "" : "[Recursive Reference]"));
				}
				else
				{

					innerMap.put(key, materializeForUx(value, amfObject));
				}
			}

			// Expanded fields are nested under a "type: name" header, while direct self-references
			// land in retmap beside that header, not inside it.
			retmap.put(new HeaderString(amfObjectWithClassInstance.getType() + ": " + amfObjectWithClassInstance.getName()), innerMap);
		}
		else if (amfObject instanceof AMFMixedArray)
		{

			AMFMixedArray amfMixedArray = (AMFMixedArray) amfObject;

			Map<Object, Object> innerMap = new LinkedHashMap<Object, Object>();

			Set set = amfMixedArray.keySet();
			Iterator iter = set.iterator();
			while (iter.hasNext())
			{

				Object key = iter.next();
				Object value = amfMixedArray.get(key);

				if (value == previousObject)
				{

					retmap.put(key, (value == null ? "" : "[Recursive Reference]"));
				}
				else
				{

					innerMap.put(key, materializeForUx(value, amfObject));
				}
			}

			retmap.put(new HeaderString(amfMixedArray.getType()), innerMap);

		}
		else if (amfObject instanceof ArrayList)
		{

			ArrayList arrayList = (ArrayList) amfObject;

			// An "ARRAY" marker comes first, then the elements keyed "[0]", "[1]" and so on; an
			// element that is the list itself is shown as "(this Collection)".
			retmap.put(new HeaderString("ARRAY"), null);

			int element = 0;
			Iterator i = arrayList.iterator();

			for (boolean hasNext = i.hasNext(); hasNext; hasNext = i.hasNext())
			{
				Object item = i.next();

				if (item == arrayList)
				{
					retmap.put(new HeaderString("[" + element + "]"), "(this Collection)");
				}
				else
				{
					retmap.put(new HeaderString("[" + element + "]"), materializeForUx(item, amfObject));
				}

				element++;
			}
		}
		else if (amfObject instanceof byte[])
		{

			byte[] bytes = (byte[]) amfObject;
			StringBuffer sb = new StringBuffer(bytes.length * 2);

			for (int i = 0; i < bytes.length; i++)
			{

				// Adding 0x100 forces three hex digits and substring(1) drops the leading one,
				// giving two zero-padded digits per byte: 0x0A becomes 266, then "10a", then "0a";
				// -1 becomes 511, then "1ff", then "ff".
				sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
			}

			retmap.put("BYTE ARRAY", sb.toString());

		}
		else
		{

			// Any other value is rendered through toString. Text that parses as a BigDecimal is
			// labelled NUMBER, for example "42", and anything else, such as "hello", is labelled
			// STRING after escaping.
			String rs = amfObject.toString();

			try
			{

				BigDecimal bd = new BigDecimal(rs);
				// Rounding mode 1 is ROUND_DOWN, so scale 0 drops the fraction, and an equal
				// comparison means the value has no fractional part.
				if (bd.setScale(0, 1).compareTo(bd) == 0)
				{
					retmap.put("NUMBER", bd.toString());
				}
				else
				{
					retmap.put("NUMBER", rs);
				}

			}
			catch (NumberFormatException nfe)
			{

				retmap.put("STRING", makeSafe(rs));
			}

		}

		expanding.remove(amfObject);
		return retmap;
	}

	private static final String makeSafe(String rs)
	{

		if (rs == null)
			return null;

		// Replaces angle brackets with entities, then doubles backslashes and forward slashes;
		// "a<b/c" becomes "a&lt;b//c". A null input is returned as null.
		return rs.replaceAll("\\<", "&lt;").replaceAll("\\>", "&gt;").replace("\\", "\\\\").replace("/", "//");
	}

	/**
	 * Decodes only the input side and returns one request string per non-null body. Returns null
	 * when there are no input buffers or no decoded entries; if every entry is null, it returns an
	 * empty array.
	 */
	public synchronized String[] getShortRequestDecorations()
	{

		Vector<String> requests = new Vector<String>();

		if (inputBuffers != null)
		{
			materialize(inputBuffers, inputMessages);
			if (inputMessages.size() > 0)
			{
				for (int i = 0; i < inputMessages.size(); i++)
				{
					AMFMessage message = inputMessages.get(i);
					if (message != null)
					{
						Iterator it = message.getBodies().iterator();
						while (it.hasNext())
						{

							AMFBody body = (AMFBody) it.next();
							if (body != null)
							{

								requests.add(body.getRequestString());
							}
						}

					}
				}
				return requests.toArray(new String[requests.size()]);
			}
		}
		return null;
	}

	/**
	 * The order matters here. materialize runs while the buffers still exist, then they are
	 * cleared, then frozen is set. Later getters still call materialize(), which skips decoding
	 * and rebuilds the display map from the retained messages. Further calls to freeze return at
	 * once.
	 */
	public void freeze()
	{

		if (frozen)
			return;

		materialize();

		if (inputBuffers != null)
			inputBuffers.clear();
		if (outputBuffers != null)
			outputBuffers.clear();

		frozen = true;
	}
}
