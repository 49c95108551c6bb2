/*
 * Decodes AMF3 values from the input stream. It is entered through readData when the AMF0 reader
 * meets the AMF3 marker, and any other marker goes back to the AMF0 superclass. readAMF3Packet
 * reads a one-byte type tag and calls the reader for that type, and readers of compound values
 * call readAMF3Packet again for each member, so nested values are read by recursion. Strings,
 * complex values and class definitions go into three tables that later items point into by index,
 * so the tables must be filled in exactly the order the values appear in the stream.
 * Externalizable objects whose class name is DSC, DSA or DSK are unpacked field by field from flag
 * bytes, and any other externalizable value is read as one nested value.
 */
package com.valbevan.fusionreactor.plugin.amf.types;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AMF3Deserializer extends AMF0Deserializer implements AMF3Constants {
  /**
   * A length up to this many bytes is read into one buffer; a longer one is read in pieces of this
   * size.
   */
  private static final int AMF3_READ_CHUNK_SIZE = 8192;

  /**
   * Non-empty strings in the order they were read inline; a string reference is an index into this
   * list.
   */
  private List referencableStrings;
  /**
   * Dates, arrays, objects, XML and byte arrays share this one table, so a reference index counts
   * all of them together.
   */
  private List referenceableObjects;
  /**
   * Trait blocks read inline, reused by any later object whose header gives a trait index.
   */
  private List classDefinitions;

  /**
   * Replaces all three AMF3 tables with empty lists after the superclass resets its own, so no
   * index can resolve into data read earlier.
   */
  protected void resetReferenceables() {
    super.resetReferenceables();
    referencableStrings = new ArrayList();
    referenceableObjects = new ArrayList();
    classDefinitions = new ArrayList();
  }

  protected Object readData(int type) throws IOException {
    if (type == AMF3_PACKET) {
      return readAMF3Packet();
    } else {
      return super.readData(type);
    }
  }

  private Object readAMF3Packet() throws IOException {
    int type = in.readUnsignedByte();
    switch (type) {
      // Undefined and null both decode to Java null, so the two cannot be told apart afterwards.
      case AMF3_UNDEFINED:
        return null;
      case AMF3_NULL:
        return null;
      case AMF3_FALSE:
        return Boolean.FALSE;
      case AMF3_TRUE:
        return Boolean.TRUE;
      case AMF3_INTEGER:
        return new Integer(readAMF3Integer());
      case AMF3_NUMBER:
        return readNumber();
      case AMF3_STRING:
        return readAMF3String();
      case AMF3_XML:
        return readAMF3XML();
      case AMF3_DATE:
        return readAMF3Date();
      case AMF3_ARRAY:
        return readAMF3Array();
      case AMF3_OBJECT:
        return readAMF3Object();
      case AMF3_XML_STRING:
        return readAMF3XMLString();
      case AMF3_BYTE_ARRAY:
        return readAMF3ByteArray();
      default:
        throw new IOException("Unsupported AMF3 packet type: " + type);
    }
  }

  /**
   * Reads the variable-length 29-bit integer: each of up to three leading bytes gives seven bits
   * and has its high bit set when another byte follows, while a fourth byte gives all eight bits
   * and the result is sign-extended. For example 0x82 0x2C gives (2 << 7) | 44 = 300, and 0xFF
   * 0xFF 0xFF 0xFF gives 0x1FFFFFFF, whose bit 28 is set, so it becomes -1.
   */
  private int readAMF3Integer() throws IOException {
    int n = 0;
    int b = in.readUnsignedByte();
    int result = 0;

    while ((b & 0x80) != 0 && n < 3) {
      result <<= 7;
      result |= b & 0x7f;
      b = in.readUnsignedByte();
      n++;
    }

    // With fewer than four bytes the last one has its high bit clear, so the whole byte is the
    // final seven bits.
    if (n < 3) {
      result <<= 7;
      result |= b;
    } else {
      result <<= 8;
      result |= b;
      // Bit 28 is the sign of the 29-bit value; copying it into the top three bits makes the int
      // negative.
      if ((result & 0x10000000) != 0) {
        result |= 0xe0000000;
      }
    }

    return result;
  }

  /**
   * Reads exactly length bytes or fails in readFully at the end of the stream. Above the chunk
   * size the bytes are gathered piece by piece, so memory grows with the bytes actually read
   * instead of being allocated up front from the declared length.
   */
  private byte[] readAMF3Bytes(int length) throws IOException {
    if (length <= AMF3_READ_CHUNK_SIZE) {
      byte[] buf = new byte[length];
      in.readFully(buf);
      return buf;
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream(AMF3_READ_CHUNK_SIZE);
    byte[] chunk = new byte[AMF3_READ_CHUNK_SIZE];
    int remaining = length;
    while (remaining > 0) {
      int n = Math.min(remaining, chunk.length);
      in.readFully(chunk, 0, n);
      bytes.write(chunk, 0, n);
      remaining -= n;
    }
    return bytes.toByteArray();
  }

  /**
   * The header's low bit chooses the form: 1 means header >>> 1 bytes of UTF-8 follow, and 0 means
   * header >>> 1 is an index into the string table. For example header 0x07 reads three bytes
   * inline, and header 0x04 returns string number 2.
   */
  private String readAMF3String() throws IOException {
    int type = readAMF3Integer();
    boolean isReference = (type & 1) == 0;

    if (!isReference) {
      int length = type >>> 1;
      byte[] buf = readAMF3Bytes(length);
      String str = new String(buf, "UTF-8");
      // The empty string is never stored, so it takes no index and references count only non-empty
      // strings; the serializer skips it the same way.
      if (str.length() > 0) {
        referencableStrings.add(str);
      }
      return str;
    } else {
      int reference = type >>> 1;
      if (reference < referencableStrings.size()) {
        return (String)referencableStrings.get(reference);
      } else {
        throw new IOException("Reference to non-existent string: " + reference);
      }
    }
  }

  /**
   * Only the header's low bit is used for an inline date; an eight-byte double of milliseconds
   * follows, is truncated to long, and the date takes the next slot in the shared object table.
   */
  private Date readAMF3Date() throws IOException {
    int type = readAMF3Integer();
    boolean isReference = (type & 1) == 0;

    if (!isReference) {
      double ms = in.readDouble();
      Date date = new Date((long)ms);
      referenceableObjects.add(date);
      return date;
    } else {
      int reference = type >>> 1;

      if (reference < referenceableObjects.size()) {
        try {
          return (Date)referenceableObjects.get(reference);
        } catch (ClassCastException e) {
          throw new IOException("Reference to non-date when date required: " + reference);
        }
      } else {
        throw new IOException("Reference to non-existent date: " + reference);
      }
    }
  }

  /**
   * Decodes an array whose header gives the dense element count, followed by named entries as key
   * and value pairs ended by an empty key, and then the dense elements. With no named entries the
   * result is an ArrayList; otherwise it is a HashMap holding the named entries plus the dense
   * ones under keys "0", "1" and so on.
   */
  private Object readAMF3Array() throws IOException {
    int type = readAMF3Integer();
    boolean isReference = (type & 1) == 0;
    if (isReference) {
      int reference = type >>> 1;
      if (reference < referenceableObjects.size()) {
        return referenceableObjects.get(reference);
      } else {
        throw new IOException("Reference to non-existent object: " + reference);
      }
    } else {
      String propertyName;
      int length = type >>> 1;

      propertyName = readAMF3String();
      if (propertyName.length() > 0) {
        Map array = new HashMap();
        // The container is registered before its elements are read, so an element that refers back
        // to this array resolves to it.
        referenceableObjects.add(array);

        // The first key was already read above; each pass reads a value and then the next key,
        // stopping at the empty key.
        for (; 0 < propertyName.length(); propertyName = readAMF3String()) {
          Object value = readAMF3Packet();
          array.put(propertyName, value);
        }

        for (int i = 0; i < length; i++) {
          array.put("" + i, readAMF3Packet());
        }
        return array;
      }
      // An empty first key also ended the named section, so only dense elements remain.
      List array = new ArrayList();
      referenceableObjects.add(array);
      for (int i = 0; i < length; i++) {
        array.add(readAMF3Packet());
      }
      return array;
    }
  }

  /**
   * Header bits, low first: 1 for an inline object (0 makes the rest an object index), then 1 for
   * inline traits (0 makes the rest a trait index), then externalizable, then dynamic, with the
   * sealed member count above them. For example 0x0B gives classType 5: inline traits, not
   * externalizable, dynamic, zero sealed members.
   */
  private Object readAMF3Object() throws IOException {
    int i;
    int type = readAMF3Integer();
    boolean isReference = (type & 1) == 0;
    if (isReference) {
      int reference = type >>> 1;
      if (reference < referenceableObjects.size()) {
        return referenceableObjects.get(reference);
      } else {
        throw new IOException("Reference to non-existent object: " + reference);
      }
    } else {
      int classType = type >>> 1;
      boolean classIsReference = (classType & 1) == 0;
      AMF3ClassDefinition classDefinition = null;

      if (classIsReference) {
        int classReference = classType >>> 1;
        if (classReference < classDefinitions.size()) {
          classDefinition = (AMF3ClassDefinition)classDefinitions.get(classReference);
        } else {
          throw new IOException("Reference to non-existent class definition: " + classReference);
        }
      } else {
        String className = readAMF3String();
        boolean externalizable = (classType & 2) != 0;
        boolean dynamic = (classType & 4) != 0;
        int memberCount = classType >>> 3;
        classDefinition = new AMF3ClassDefinition(className, externalizable, dynamic);

        // Sealed member names come in order, and their values are later read in this same order.
        for (i = 0; i < memberCount; i++) {
          String propertyName = readAMF3String();
          classDefinition.addProperty(propertyName);
        }
        // Added only after its name and members are read, so trait indices follow the order of
        // inline trait blocks in the stream.
        classDefinitions.add(classDefinition);
      }

      AMFObjectInstance objectInstance = new AMFObjectWithClassInstance(classDefinition);
      // Registered before any member is read so that members referring back to this object
      // resolve; this also takes an object-table slot for externalizable objects.
      referenceableObjects.add(objectInstance);
      if (classDefinition.isExternalizable()) {
        AMFExternalObject amfExternalObject = new AMFExternalObject(classDefinition);

        if (classDefinition.getClassName().equals("DSC")) {
          DSC(amfExternalObject);
        } else if (classDefinition.getClassName().equals("DSA")) {
          DSA(amfExternalObject);
        } else if (classDefinition.getClassName().equals("DSK")) {
          DSK(amfExternalObject);
        } else {
          // Other externalizable classes are read as one nested value kept under the empty key,
          // which is how the serializer writes them.
          amfExternalObject.put("", readAMF3Packet());
        }
        return amfExternalObject;
      } else {
        // Sealed values carry no names; each one is paired with the member name at the same
        // position.
        for (i = 0; i < classDefinition.getMemberCount(); i++) {
          Object value = readAMF3Packet();
          objectInstance.put(classDefinition.getProperty(i), value);
        }

        if (classDefinition.isDynamic()) {
          // Dynamic members follow as name and value pairs until an empty name.
          for (String property = readAMF3String(); property.length() > 0; property = readAMF3String()) {
            Object value = readAMF3Packet();
            objectInstance.put(property, value);
          }
        }
        return objectInstance;
      }
    }
  }

  /**
   * Same layout as a string, but the result goes into the shared object table and not the string
   * table.
   */
  private AMFXMLDocument readAMF3XMLString() throws IOException {
    int type = readAMF3Integer();
    boolean isReference = (type & 1) == 0;
    if (isReference) {
      int reference = type >>> 1;
      if (reference < referenceableObjects.size()) {
        try {
          return (AMFXMLDocument)referenceableObjects.get(reference);
        } catch (ClassCastException e) {
          throw new IOException("Reference to non-XML string when XML string required: " + reference);
        }
      } else {
        throw new IOException("Reference to non-existent XML string: " + reference);
      }
    } else {
      int length = type >>> 1;
      byte[] buf = readAMF3Bytes(length);
      String str = new String(buf, "UTF-8");
      AMFXMLDocument xml = new AMFXMLDocument(str);
      referenceableObjects.add(xml);
      return xml;
    }
  }

  /**
   * Reads XML with the same header and UTF-8 layout as readAMF3XMLString, storing an AMFXML in the
   * object table.
   */
  private AMFXML readAMF3XML() throws IOException {
    int type = readAMF3Integer();
    boolean isReference = (type & 1) == 0;
    if (isReference) {
      int reference = type >>> 1;
      try {
        return (AMFXML)referenceableObjects.get(reference);
      } catch (ClassCastException e) {
        throw new IOException("Reference to non-XML when XML required: " + reference);
      }
    } else {
      int length = type >>> 1;
      byte[] buf = readAMF3Bytes(length);
      String str = new String(buf, "UTF-8");
      AMFXML value = new AMFXML(str);
      referenceableObjects.add(value);
      return value;
    }

  }

  /**
   * Byte arrays are returned as a plain byte[] and stored in the object table, so a later
   * reference returns the same array instance.
   */
  private byte[] readAMF3ByteArray() throws IOException {
    int type = readAMF3Integer();
    boolean isReference = (type & 1) == 0;

    if (isReference) {
      int reference = type >>> 1;
      if (reference < referenceableObjects.size()) {
        try {
          return (byte[])referenceableObjects.get(reference);
        } catch (ClassCastException e) {
          throw new IOException("Reference to non-byte array when byte array required: " + reference);
        }
      } else {
        throw new IOException("Reference to non-existent byte array: " + reference);
      }
    } else {
      int length = type >>> 1;
      byte[] buf = readAMF3Bytes(length);
      referenceableObjects.add(buf);
      return buf;
    }
  }

  /**
   * When any bit at or above traitsBitsUsed is set, builds a list covering bits traitsBitsUsed up
   * to 5: a set bit reads one value, and a clear bit adds null to keep positions. For example
   * trait 0x05 with one bit used gives five entries, the first holding the value read for bit 2
   * and the rest null. The list replaces any earlier entry under "traits".
   */
  private void readAMF3ObjectRemainingTraits(AMFObject amfObject, short traitBits, short traitsBitsUsed) throws IOException {
    if ((traitBits >> traitsBitsUsed) != 0) {
      ArrayList arraylist = new ArrayList();
      for (; traitsBitsUsed < 6; traitsBitsUsed++) {
        if (((traitBits >> traitsBitsUsed) & 1) != 0) {
          arraylist.add(readAMF3Packet());
        } else {
          arraylist.add(null);
        }
      }
      amfObject.put("traits", arraylist);
    }
  }

  /**
   * Decodes an externalizable DSC value: the DSA fields come first, then its own flag bytes, where
   * the lowest bit of the first byte marks an operation value.
   */
  private void DSC(AMFExternalObject amfExternalObject) throws IOException {
    DSA(amfExternalObject); // a CommandMessage is an AsyncMessage: its fields come first
    short[] traits = readAMF3ObjectTraits();
    for (int traitIndex = 0; traitIndex < traits.length; traitIndex++) {
      short trait = traits[traitIndex];
      short traitBitsUsed = 0;
      if (traitIndex == 0) {
        if ((trait & 1) != 0) {
          amfExternalObject.put("operation", readAMF3Packet());
        }
        traitBitsUsed = 1;
      }
      readAMF3ObjectRemainingTraits(amfExternalObject, trait, traitBitsUsed);
    }
  }

  /**
   * Reads the shared message fields, then its own flag bytes; each of the two low bits of the
   * first byte reads one value, and any higher set bits go to the remaining-traits list.
   */
  private void DSA(AMFExternalObject amfExternalObject) throws IOException {
    readAMFExternalObject(amfExternalObject);
    short[] traits = readAMF3ObjectTraits();
    for (int traitIndex = 0; traitIndex < traits.length; traitIndex++) {
      short trait = traits[traitIndex];
      short traitBitsUsed = 0;
      if (traitIndex == 0) {
        if ((trait & 1) != 0) {
          amfExternalObject.put("correlationId", readAMF3Packet());
        }
        if ((trait & 2) != 0) {
          amfExternalObject.put("correlationId", readAMF3Packet());
        }
        traitBitsUsed = 2;
      }
      readAMF3ObjectRemainingTraits(amfExternalObject, trait, traitBitsUsed);
    }
  }

  /**
   * Reads the base message fields into a new AMFObject that becomes the external object's data.
   * Bits 0 to 6 of the first flag byte select body, clientId, destination, headers, messageId,
   * timestamp and timeToLive, read in that order; bits 0 and 1 of the second byte select clientId
   * and messageId again.
   */
  private void readAMFExternalObject(AMFExternalObject amfExternalObject) throws IOException {
    short[] traits = readAMF3ObjectTraits();

    AMFObject amfObject = new AMFObject();
    amfExternalObject.setData(amfObject);
    for (int traitIndex = 0; traitIndex < traits.length; traitIndex++) {
      short trait = traits[traitIndex];
      short traitBitsUsed = 0;
      if (traitIndex == 0) {
        if ((trait & 1) != 0) {
          amfObject.put("body", readAMF3Packet());
        }
        if ((trait & 2) != 0) {
          amfObject.put("clientId", readAMF3Packet());
        }
        if ((trait & 4) != 0) {
          amfObject.put("destination", readAMF3Packet());
        }
        if ((trait & 8) != 0) {
          amfObject.put("headers", readAMF3Packet());
        }
        if ((trait & 0x10) != 0) {
          amfObject.put("messageId", readAMF3Packet());
        }
        if ((trait & 0x20) != 0) {
          amfObject.put("timestamp", readAMF3Packet());
        }
        if ((trait & 0x40) != 0) {
          amfObject.put("timeToLive", readAMF3Packet());
        }

        traitBitsUsed = 7;
      } else if (traitIndex == 1) {
        if ((trait & 1) != 0) {
          amfObject.put("clientId", readAMF3Packet());
        }
        if ((trait & 2) != 0) {
          amfObject.put("messageId", readAMF3Packet());
        }
        traitBitsUsed = 2;
      }

      // Values for any other set bits are read and dropped so the stream stays aligned with the
      // next field.
      if ((trait >> traitBitsUsed) != 0) {
        for (; traitBitsUsed < 6; traitBitsUsed++) {
          if (((trait >> traitBitsUsed) & 1) != 0) {
            readAMF3Packet();
          }
        }
      }
    }
  }

  /**
   * Reads the DSA fields, then passes every bit of its own flag bytes to the remaining-traits
   * list.
   */
  private void DSK(AMFExternalObject amfExternalObject) throws IOException {
    DSA(amfExternalObject);
    short[] traits = readAMF3ObjectTraits();
    for (int traitIndex = 0; traitIndex < traits.length; traitIndex++) {
      short trait = traits[traitIndex];
      readAMF3ObjectRemainingTraits(amfExternalObject, trait, (short)0);
    }
  }

  /**
   * Reads flag bytes for as long as each one has bit 7 set, keeping every byte whole with bit 7
   * included. The array starts with two slots and doubles when full, so unused trailing slots hold
   * 0, which callers see as no flags. For example 0x81 0x03 yields {0x81, 0x03}, and a single 0x01
   * yields {0x01, 0}.
   */
  private short[] readAMF3ObjectTraits() throws IOException {
    short remainingTraits = 1;
    short[] traits = new short[2];
    int traitIndex = 0;
    for (; remainingTraits != 0; traitIndex++) {
      remainingTraits = (short)in.readUnsignedByte();
      if (traitIndex == traits.length) {
        short[] newTraits = new short[traitIndex << 1];
        System.arraycopy(traits, 0, newTraits, 0, traits.length);
        traits = newTraits;
      }
      traits[traitIndex] = remainingTraits;
      if ((remainingTraits & 0x80) != 0) {
        remainingTraits = 1;
      } else {
        remainingTraits = 0;
      }
    }
    return traits;
  }
}
