package com.valbevan.fusionreactor.plugin.amf.types;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * An AMF0 Serializer.
 *
 */
public class AMF0Serializer implements AMF0Constants {
	/**
	 * When true, each header and body is buffered so its exact byte length can be written. When
	 * false, -1 is written, which the deserializer ignores.
	 */
	private boolean outputTrueDataBlockLengths = true;
	/**
	 * The output stream
	 */
	protected LongUTFDataOutputStream out;
	/**
	 * Lookups use List.indexOf, i.e. equals(). A second container equal to an earlier one is
	 * therefore written as a reference to it.
	 */
	private List referenceable;

	/**
	 * Turns an AMF message into an AMF encoded byte array.
	 *
	 * @param msg The AMF message
	 * @return The encoded data
	 * @throws IOException If an error occurs during operation
	 */
	public byte[] serialize(AMFMessage msg) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		serialize(msg, out);
		return out.toByteArray();
	}

	/**
	 * Serializes an AMF message to an Output Stream.
	 *
	 * @param msg The AMF message
	 * @param out The output stream
	 * @throws IOException If an error occurs during operation
	 */
	public void serialize(AMFMessage msg, OutputStream out) throws IOException {
		this.out = new LongUTFDataOutputStream(out);
		writeHeader(msg);
		writeBody(msg);
		this.out.close();
	}

	/**
	 * Called between multiple packets or logical sets of data to flush referenceable data. This should be called
	 * between multiple packets if you are reusing the serializer.
	 */
	protected void resetReferenceables() {
		referenceable = new ArrayList();
	}

	private void writeHeader(AMFMessage message) throws IOException {
		out.writeShort(message.getVersion());
		int headerCount = message.getHeaders()
				.size();
		out.writeShort(headerCount);
		// One reference table covers all headers, and a fresh one is used per body. This mirrors
		// the deserializer, so the indices agree.
		resetReferenceables();
		for (int i = 0; i < headerCount; i++) {
			AMFHeader header = (AMFHeader) message.getHeaders()
					.get(i);
			writeString(header.getName());
			writeBoolean(header.isRequired());
			writeDataWithLength(header.getContent());
		}
	}

	private void writeBody(AMFMessage message) throws IOException {
		int bodyCount = message.getBodies()
				.size();
		out.writeShort(bodyCount);
		for (int i = 0; i < bodyCount; i++) {
			resetReferenceables();
			AMFBody body = (AMFBody) message.getBodies()
					.get(i);

			writeString(body.getTarget());
			writeString(body.getResponse());
			writeDataWithLength(body.getData());
		}
	}

	/**
	 * Writes an object out to the output stream, fronted by an integer indicating the length.
	 *
	 * @param data The object to write
	 * @throws IOException if an I/O error occurs
	 */
	protected void writeDataWithLength(Object data) throws IOException {
		if (outputTrueDataBlockLengths) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			LongUTFDataOutputStream blockOut = new LongUTFDataOutputStream(out);
			LongUTFDataOutputStream saveOut = this.out;
			// this.out is swapped for the buffer so nested writes land there. It must be restored
			// afterwards. Example: the string "hi" buffers marker 1 + length 2 + bytes 2, so 5 is
			// written.
			this.out = blockOut;
			writeData(data);
			blockOut.close();
			saveOut.writeInt(out.size());
			saveOut.write(out.toByteArray());
			this.out = saveOut;
		} else {
			this.out.writeInt(-1);
			writeData(data);
		}
	}

	/**
	 * Writes an object out to the output stream
	 *
	 * @param data The object to write
	 * @throws IOException if an I/O error occurs
	 */
	protected void writeData(Object data) throws IOException {
		if (data == null) {
			out.writeByte(NULL);
		} else if (data instanceof Number) {
			out.writeByte(NUMBER);
			writeNumber((Number) data);
		} else if (data instanceof Boolean) {
			out.writeByte(BOOLEAN);
			writeBoolean((Boolean) data);
		} else if (data instanceof String) {
			out.writeByte(STRING);
			writeString((String) data);
		} else if (data instanceof AMFObjectWithClassInstance) {
			// Checked before AMFObjectInstance so that custom classes are written with their class name.
			writeCustomClass((AMFObjectWithClassInstance) data);
		} else if (data instanceof AMFObjectInstance) {
			writeObject((AMFObjectInstance) data);
		} else if (data instanceof AMFObjectReference) {
			// The referencee must be an AMFObjectInstance. It goes through writeObject, so its
			// index comes from this serializer's table, not from the original reference.
			writeObject((AMFObjectInstance) ((AMFObjectReference) data).getReferencee());
		} else if (data instanceof AMFMixedArray) {
			// This check must stay after the object checks, because AMFObjectInstance values are
			// also passed where an AMFMixedArray is expected.
			writeMixedArray((AMFMixedArray) data);
		} else if (data instanceof List) {
			writeArray((List) data);
		} else if (data instanceof Date) {
			out.writeByte(DATE);
			writeDate((Date) data);
		} else if (data instanceof AMFXMLDocument) {
			out.writeByte(XML_DOCUMENT);
			writeXMLDocument((AMFXMLDocument) data);
		} else {
			throw new IOException("AMF contained unrecognised type: " + data.getClass()
					.getName());
		}
	}

	private boolean addReferenceableToScope(Object ob) throws IOException {
		int i = referenceable.indexOf(ob);
		if (i != -1) {
			// When a reference is written, the caller must write nothing more for this value.
			writeReference(i);
			return true;
		}
		// Registered before members are written, so a container nested inside itself becomes a
		// reference instead of recursing.
		referenceable.add(ob);
		return false;
	}

	private void writeObject(AMFObjectInstance ob) throws IOException {
		if (!addReferenceableToScope(ob)) {
			out.writeByte(OBJECT);
			writeObjectValue(ob);
		}
	}

	private void writeObjectValue(AMFMixedArray ob) throws IOException {
		List keys = ob.getKeysInOrder();
		Iterator iter = keys.iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			writeString(key);
			writeData(ob.get(key));
		}
		// An empty key followed by END_OF_ARRAY ends the member list.
		writeString("");
		out.writeByte(END_OF_ARRAY);
	}

	private void writeArray(List ray) throws IOException {
		if (!addReferenceableToScope(ray)) {
			out.writeByte(ARRAY);
			int n = ray.size();
			out.writeInt(n);
			for (int i = 0; i < n; i++) {
				writeData(ray.get(i));
			}
		}
	}

	private void writeMixedArray(AMFMixedArray ray) throws IOException {
		if (!addReferenceableToScope(ray)) {
			out.writeByte(MIXED_ARRAY);
			// The count is written as 0; readers find the end by the marker.
			out.writeInt(0);
			writeObjectValue(ray);
		}
	}

	private void writeCustomClass(AMFObjectWithClassInstance custom) throws IOException {
		if (!addReferenceableToScope(custom)) {
			out.writeByte(CUSTOM_CLASS);
			writeString(custom.getClassDefinition()
					.getClassName());
			writeObjectValue(custom);
		}
	}

	/**
	 * Writes a number as a double. Subclasses may override this.
	 *
	 * @param d The number to write
	 * @throws IOException if an I/O error occurs
	 */
	protected void writeNumber(Number d) throws IOException {
		out.writeDouble(d.doubleValue());
	}

	private void writeBoolean(boolean b) throws IOException {
		out.writeByte(b ? 0x01 : 0x00);
	}

	private void writeString(String str) throws IOException {
		// The length is the UTF-8 byte count, not the character count. It must fit in 16 bits,
		// because writeShort keeps only the low 16 bits.
		byte[] buf = str.getBytes("UTF-8");
		int length = buf.length;
		out.writeShort(length);
		out.write(buf);
	}

	/**
	 * Writes a date. Subclasses may override this.
	 */
	protected void writeDate(Date d) throws IOException {
		long ms = d.getTime();
		// The timezone is always written as 0.
		int tz = 0;
		out.writeDouble(ms);
		out.writeShort(tz);
	}

	private void writeXMLDocument(AMFXMLDocument xml) throws IOException {
		out.writeLongUTF(xml.getXml());
	}

	private void writeReference(int index) throws IOException {
		// write(int) emits a single byte, the same as writeByte.
		out.write(REFERENCE);
		out.writeShort(index);
	}

}
