package com.valbevan.fusionreactor.plugin.amf.types;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A class to deserialize one or more AMF packets.
 *
 */
public class AMF0Deserializer implements AMF0Constants {
	/**
	 * The input stream.
	 */
	protected LongUTFDataInputStream in;
	/**
	 * Objects, mixed arrays, custom classes and arrays are added here in the order they are read.
	 * A REFERENCE index is a position in this list. It is reset once for all headers and again
	 * before each body.
	 */
	private List referenceable;

	/**
	 * Reads in one AMF packet from a byte array.
	 *
	 * @param data data the serialized input.
	 * @return The deserialized AMF packet
	 * @throws IOException If the serialzed data contains errors, or it is the wrong version.
	 */
	public AMFMessage deserialize(byte[] data) throws IOException {
		return deserialize(new ByteArrayInputStream(data));
	}

	/**
	 * Reads in one AMF packet from a data stream.
	 *
	 * @param in the input stream of data.
	 * @return The deserialized AMF packet
	 * @throws IOException If the serialzed data contains errors, or it is the wrong version.
	 */
	public AMFMessage deserialize(InputStream in) throws IOException {
		return deserialize(in, new AMFMessage());
	}

	/**
	 * Reads in one AMF packet from a data stream.
	 *
	 * @param in the input stream of data.
	 * @param message The AMF message to store the deserialized data in
	 * @return The deserialized AMF packet
	 * @throws IOException If the serialzed data contains errors, or it is the wrong version.
	 */
	protected AMFMessage deserialize(InputStream in, AMFMessage message) throws IOException {
		try {
			this.in = new LongUTFDataInputStream(in);
			readHeader(message);
			readBody(message);
		} catch (IOException ioe) {
			// Callers get back the message as filled so far, so headers and bodies decoded before
			// the error are kept.
			throw new RecoverableIOException(ioe, message);
		}
		return message;
	}

	/**
	 * Reads in and deserializes AMF3 data from a byte array. This byte array is not expected to be a complete
	 * AMF packet, just the serialized data contained within the body of a packet.
	 *
	 * @param buffer the serialized data
	 * @return The deserialized data
	 * @throws IOException If the serialized data contains and errors.
	 */
	public AMFMessage deserializeAsData(byte[] buffer) throws IOException {
		AMFMessage message = new AMFMessage();
		in = new LongUTFDataInputStream(new ByteArrayInputStream(buffer));

		// The list is created only on first use. Later calls keep adding to it, so references can
		// resolve against data from earlier buffers until resetReferenceables() is called.
		if (this.referenceable == null) {
			resetReferenceables();
		}

		try {
			readAMF3Data("[Streamed]", "[Streamed]", message);
			return message;
		} catch (IOException ioe) {
			throw new RecoverableIOException(ioe, message);
		}
	}

	/**
	 * Called between multiple packets or logical sets of data to flush referenceable data. This should be called
	 * between multiple packets if you are reusing the deserializer.
	 */
	protected void resetReferenceables() {
		this.referenceable = new ArrayList();
	}

	/**
	 * Reads the header of the passed in AMF message, and attaches them as headers to the passed in message.
	 *
	 * @param message The message to store the headers and data from the packet header
	 * @throws IOException If the packet is corrupt or of the wrong version
	 */
	protected void readHeader(AMFMessage message) throws IOException {
		int version = in.readUnsignedShort();
		// Only versions 0 and 3 are accepted. The version only gates reading; both use the same
		// layout here.
		if ((version != 0) && (version != 3)) throw new IOException("Unsupported AMF version or corrupted data: " + version);
		message.setVersion(version);
		// The count is a signed short, so a value above 32767 reads as negative and no headers are
		// read.
		int headerCount = in.readShort();

		// All headers share one reference table, matching the serializer.
		resetReferenceables();

		for (int i = 0; i < headerCount; i++) {
			String name = readString();
			boolean mustUnderstand = in.readBoolean();
			// The length is skipped because every value is delimited by its own type markers. The
			// serializer may also write -1 here.
			in.readInt(); // length
			Object value = readData();
			message.addHeader(new AMFHeader(name, mustUnderstand, value));
		}
	}

	/**
	 * Reads the body of the passed in AMF message, and attaches them as bodies to the passed in message.
	 *
	 * @param message The message to store the bodies and data from the packet header
	 * @throws IOException If the packet is corrupt or of the wrong version
	 */
	protected void readBody(AMFMessage message) throws IOException {
		int bodyCount = in.readShort();

		for (int i = 0; i < bodyCount; i++) {
			resetReferenceables();

			String target;
			String response;

			// Running out of data exactly at a body's target ends reading quietly, leaving fewer
			// bodies than the count. An end of stream anywhere else still fails.
			try {
				target = readString();
			} catch (EOFException e) {
				return;
			}

			response = readString();
			in.readInt(); // Length
			readData(target, response, message);
		}
	}

	/**
	 * Reads the obect and adds it to the message.
	 *
	 * @param target The target of the data indicates "what to do with the data
	 * @param response The response the client service should use to get back to the originator
	 * @param message The message to add the data to.
	 * @throws IOException If the packet is corrupt or of the wrong version
	 */
	protected void readData(String target, String response, AMFMessage message) throws IOException {
		Object data = readData();
		message.addBody(new AMFBody(target, response, data));
	}

	/**
	 * Deserializes the data contained in the message body as AMF3 data.
	 *
	 * @param target The target of the data indicates "what to do with the data
	 * @param response The response the client service should use to get back to the originator
	 * @param message The message to add the data to.
	 * @throws IOException If the packet is corrupt or of the wrong version
	 */
	protected void readAMF3Data(String target, String response, AMFMessage message) throws IOException {
		// The buffer has no leading type byte, so the AMF3 marker is supplied instead of read.
		Object data = readData(AMF0Constants.AMF3);
		message.addBody(new AMFBody(target, response, data));
	}

	/**
	 * Reads an object from the input stream.
	 *
	 * @return The object read from the stream
	 * @throws IOException if an I/O error occurs
	 */
	protected Object readData() throws IOException {
		int type = in.readUnsignedByte();
		return readData(type);
	}

	/**
	 * Reads an object from the input stream.
	 *
	 * @param type The AMF type marker of the object
	 * @return The object read from the stream
	 * @throws IOException if an I/O error occurs
	 */
	protected Object readData(int type) throws IOException {
		switch (type) {
			case NUMBER:
				return readNumber();

			case BOOLEAN:
				return readBoolean();

			case STRING:
				return readString();

			case OBJECT:
				return readObject();

			case AS_OBJECT:
				return readASObject();

			case NULL:
				return null;

			case UNDEFINED:
				return null;

			case REFERENCE:
				return readReference();

			case MIXED_ARRAY:
				return readMixedArray();

			case ARRAY:
				return readArray();

			case DATE:
				return readDate();

			case XML_DOCUMENT:
				return readXMLDocument();

			case CUSTOM_CLASS:
				return readCustomClass();
			default:
				throw new IOException("AMF contained unrecognised type: " + type);
		}

	}

	private void addReferenceableToScope(Object ob) {
		referenceable.add(ob);
	}

	private AMFObjectInstance readObject() throws IOException {
		AMFObjectInstance ob = new AMFObjectInstance();
		readObject(ob);
		return ob;
	}

	/**
	 * Reads the key/value pairs of an object into the passed in AMFMixedArray and returns it. Taking the
	 * container as a param allows it to be used for objects, mixed arrays and custom classes.
	 *
	 */
	protected Map readObject(AMFMixedArray ob) throws IOException {
		Object val;
		// The container is registered before its members are read, so a member that refers back to
		// it resolves to this same instance.
		addReferenceableToScope(ob);
		String key = readString();
		int type = in.readUnsignedByte();
		// Members are key and type pairs. The serializer ends them with an empty key followed by
		// END_OF_ARRAY, so the last key read is discarded.
		while (type != END_OF_ARRAY) {
			val = readData(type);
			ob.put(key, val);
			key = readString();
			type = in.readUnsignedByte();
		}
		return ob;
	}

	/**
	 * Reads in an array. This method is not called for mixed arrays, objects, or custom classes.
	 *
	 */
	private List readArray() throws IOException {
		List ray = new ArrayList();
		int i;
		// The list is registered before its elements for the same reason as objects.
		addReferenceableToScope(ray);
		// A negative count gives an empty list.
		long n = in.readInt();
		for (i = 0; i < n; i++) {
			ray.add(readData());
		}
		return ray;
	}

	private AMFMixedArray readMixedArray() throws IOException {
		// The count is ignored. Entries end at the END_OF_ARRAY marker, and the serializer writes
		// 0 here.
		in.readInt();
		AMFMixedArray ray = new AMFMixedArray();
		readObject(ray);
		return ray;
	}

	private AMFObjectWithClassInstance readCustomClass() throws IOException {
		String type = readString();
		AMFObjectWithClassInstance custom = new AMFObjectWithClassInstance(new AMFClassDefinition(type));
		readObject(custom);
		return custom;
	}

	/**
	 * Reads in a double.
	 *
	 */
	protected Double readNumber() throws IOException {
		return new Double(in.readDouble());
	}

	/**
	 * Reads in a boolean value.
	 *
	 */
	private Boolean readBoolean() throws IOException {
		// Only the byte value 1 is true; any other byte reads as false.
		return in.readUnsignedByte() == 1 ? Boolean.TRUE : Boolean.FALSE;
	}

	/**
	 * Reads in a string.
	 *
	 */
	private String readString() throws IOException {
		try {
			// The length is an unsigned 16-bit byte count, at most 65535 bytes of UTF-8.
			int length = in.readUnsignedShort();
			byte[] buf = new byte[length];
			in.readFully(buf);
			return new String(buf, "UTF-8");
		} catch (UTFDataFormatException e) {
			return e.toString();
		}
	}

	/**
	 * Reads in a date.
	 *
	 */
	protected Date readDate() throws IOException {
		double ms = in.readDouble();
		// The two timezone bytes must be consumed to keep the stream aligned. The Date is built
		// from the milliseconds alone.
		int tz = in.readShort();
		tz = tz * 60 * 1000 * -1;
		return new Date((long) ms);
	}

	private AMFXMLDocument readXMLDocument() throws IOException {
		try {
			return new AMFXMLDocument(in.readLongUTF());
		} catch (UTFDataFormatException e) {
			return new AMFXMLDocument(e.toString());
		}
	}

	private AMFObjectReference readReference() throws IOException {
		// The index is a signed short and counts from 0 in the current reference table.
		int reference = in.readShort();
		AMFObjectReference ref = new AMFObjectReference(reference);
		// An index not yet in the table gives a reference with no referencee set.
		if (reference < referenceable.size()) {
			ref.setReferencee(referenceable.get(reference));
		}
		return ref;
	}

	private Object readASObject() {
		return new Object(); // AS objects are not decoded
	}

}
