/*
 * Encodes values as AMF3 for the AMF0 writer. writeData sends Integers, and objects whose class
 * definition is an AMF3ClassDefinition, through an AMF3 marker, and hands everything else to the
 * AMF0 superclass. writeAMF3Packet writes a type tag and dispatches by Java type, and compound
 * writers call it again for each member. Like the reader, it keeps string, object and
 * class-definition tables: a value already in a table is written as an index with a header whose
 * low bit is 0, and a new value is added before its contents are written, so nested
 * back-references resolve.
 */
package com.valbevan.fusionreactor.plugin.amf.types;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class AMF3Serializer extends AMF0Serializer implements AMF3Constants {
  private static final int MIN_2_BYTE_INT = 1 << 7;
  private static final int MIN_3_BYTE_INT = 1 << 14;
  private static final int MIN_4_BYTE_INT = 1 << 21;
  /**
   * Fixed at false, so objects are matched by identity: two equal but distinct Dates are both
   * written in full.
   */
  private static final boolean REFERENCE_MATCH_USING_EQUALS = false;

  /**
   * Appended in the same order in which the reader rebuilds its tables, so an index written here
   * points at the same entry on decode.
   */
  private List referencableStrings;
  private List referenceableObjects;
  private List classDefinitions;



  /**
   * Clears the AMF3 tables after the superclass resets its own, so no index can point into earlier
   * output.
   */
  protected void resetReferenceables() {
    super.resetReferenceables();
    referencableStrings = new ArrayList();
    referenceableObjects = new ArrayList();
    classDefinitions = new ArrayList();
  }



  /**
   * Returns the position of ob in the list, or -1 when absent; with the flag false the comparison
   * is by ==.
   */
  private int findReferencable(Object ob, List referencables) {
    int n = referencables.size();

    if (REFERENCE_MATCH_USING_EQUALS) {
      for (int i = 0; i < n; i++) {
        if (referencables.get(i).equals(ob)) {
          return i;
        }
      }
    } else {
      for (int i = 0; i < n; i++) {
        if (referencables.get(i) == ob) {
          return i;
        }
      }
    }
    return -1;
  }

  protected void writeData(Object data) throws IOException {
    boolean useAMF3 = false;

    // Only these two cases switch to AMF3 here; Strings, Lists and all other values are written by
    // the AMF0 superclass.
    if (data instanceof Integer) {
      useAMF3 = true;
    } else if (data instanceof AMFObjectWithClassInstance) {
      AMFClassDefinition classDefinition = ((AMFObjectWithClassInstance)data).getClassDefinition();
      useAMF3 = classDefinition != null && classDefinition instanceof AMF3ClassDefinition;
    }

    if (useAMF3) {
      out.writeByte(AMF3_PACKET);
      writeAMF3Packet(data);
    } else {
      super.writeData(data);
    }
  }

  private void writeAMF3Packet(Object data) throws IOException {
    if (data == null) {
      out.writeByte(AMF3_NULL);
    } else if (data instanceof Boolean) {
      out.writeByte(((Boolean)data).booleanValue() ? AMF3_TRUE : AMF3_FALSE);
    } else if (data instanceof Integer) {
      out.writeByte(AMF3_INTEGER);
      writeAMF3Integer(((Integer)data).intValue());
    } else if (data instanceof Number) {
      out.writeByte(AMF3_NUMBER);
      writeNumber((Number)data);
    } else if (data instanceof String) {
      out.writeByte(AMF3_STRING);
      writeAMF3String((String)data);
    } else if (data instanceof AMFObjectWithClassInstance) {
      out.writeByte(AMF3_OBJECT);
      writeAMF3Object((AMFObjectWithClassInstance)data);
    } else if (data instanceof AMFObjectReference) {
      out.writeByte(AMF3_OBJECT);
      writeAMF3Object((AMFObjectWithClassInstance)((AMFObjectReference)data).getReferencee());
    } else if (data instanceof List) {
      out.writeByte(AMF3_ARRAY);
      writeAMF3Array((List)data);
    } else if (data instanceof AMFMixedArray) {
      out.writeByte(AMF3_ARRAY);
      writeAMF3MixedArray((AMFMixedArray)data);
    } else if (data instanceof Date) {
      out.writeByte(AMF3_DATE);
      writeAMF3Date((Date)data);
    } else if (data instanceof AMFXMLDocument) {
      out.write(AMF3_XML_STRING);
      writeAMF3XMLDocument((AMFXMLDocument)data);
    } else if (data instanceof AMFXML) {
      out.write(AMF3_XML);
      writeAMF3XML((AMFXML)data);
    } else if (data instanceof byte[]) {
      out.write(AMF3_BYTE_ARRAY);
      writeAMF3ByteArray((byte[])data);
    } else {
      throw new IOException("AMF contained unrecognised type: " + data.getClass().getName());
    }
  }

  /**
   * Encodes the 29-bit variable-length integer that the reader decodes: 0 to 127 take one byte, up
   * to 2^14 - 1 two, up to 2^21 - 1 three, and negatives or larger values four, with the last byte
   * carrying eight bits. For example 300 writes 0x82 then 0x2C, and -1 writes four 0xFF bytes.
   */
  private void writeAMF3Integer(int i) throws IOException {
    if (i < MIN_INTEGER_VALUE || i > MAX_INTEGER_VALUE) {
      throw new IOException("Integer out of range: " + i);
    } else if (i < 0 || i >= MIN_4_BYTE_INT) {
      out.writeByte(128 | ((i >> 22) & 127));
      out.writeByte(128 | ((i >> 15) & 127));
      out.writeByte(128 | ((i >> 8) & 127));
      out.writeByte(i & 255);
    } else if (i >= MIN_3_BYTE_INT) {
      out.writeByte(128 | ((i >> 14) & 127));
      out.writeByte(128 | ((i >> 7) & 127));
      out.writeByte(i & 127);
    } else if (i >= MIN_2_BYTE_INT) {
      out.writeByte(128 | ((i >> 7) & 127));
      out.writeByte(i & 127);
    } else {
      out.writeByte(i);
    }
  }

  /**
   * Strings are matched by equals, so any equal string already written becomes an index. The
   * header length counts UTF-8 bytes, not chars, and because the empty string is never stored it
   * is always written inline with header 1.
   */
  private void writeAMF3String(String str) throws IOException {
    int i = referencableStrings.indexOf(str);
    if (i != -1) {
      writeAMF3Integer(i << 1);
    } else {
      if (str.length() > 0) {
        referencableStrings.add(str);
      }

      byte[] buf = str.getBytes("UTF-8");
      writeAMF3Integer((buf.length << 1) + 1);
      out.write(buf);
    }
  }

  private void writeAMF3Date(Date date) throws IOException {
    int i = findReferencable(date, referenceableObjects);
    if (i != -1) {
      writeAMF3Integer(i << 1);
    } else {
      referenceableObjects.add(date);
      // Header 1 marks an inline date; the milliseconds follow as an eight-byte double.
      writeAMF3Integer(1);
      out.writeDouble(date.getTime());
    }
  }

  /**
   * Writes the keys before the first "0" key as name and value pairs, then an empty name, then the
   * values for keys "0" up to length - 1, where length counts the keys from "0" to the end. For
   * example keys a, b, 0, 1 give header 5, then a and b with their values, the empty name, and the
   * values of 0 and 1; with no "0" key the dense count is 0.
   */
  private void writeAMF3MixedArray(AMFMixedArray mixedArray) throws IOException {
    int i = findReferencable(mixedArray, referenceableObjects);
    if (i != -1) {
      writeAMF3Integer(i << 1);
    } else {
      referenceableObjects.add(mixedArray);

      List keys = mixedArray.getKeysInOrder();
      int size = keys.size();

      int indicesStart = keys.indexOf("0");
      if (indicesStart == -1) {
        indicesStart = size;
      }
      int length = size - indicesStart;

      writeAMF3Integer((length << 1) + 1);

      for (int j = 0; j < indicesStart; j++) {
        String key = (String)keys.get(j);
        writeAMF3String(key);
        writeAMF3Packet(mixedArray.get(key));
      }
      writeAMF3String("");

      for (int j = 0; j < length; j++) {
        writeAMF3Packet(mixedArray.get("" + j));
      }
    }
  }

  private void writeAMF3Array(List list) throws IOException {
    int i = findReferencable(list, referenceableObjects);
    if (i != -1) {
      writeAMF3Integer(i << 1);
    } else {
      referenceableObjects.add(list);
      writeAMF3Integer((list.size() << 1) + 1);
      // The empty name says there are no named entries, so the reader builds an ArrayList.
      writeAMF3String("");
      for (int j = 0; j < list.size(); j++) {
        writeAMF3Packet(list.get(j));
      }
    }
  }

  private void writeAMF3Object(AMFObjectWithClassInstance instance) throws IOException {
    int i = findReferencable(instance, referenceableObjects);
    if (i != -1) {
      writeAMF3Integer(i << 1);
    } else {
      referenceableObjects.add(instance);

      AMF3ClassDefinition classDefinition = (AMF3ClassDefinition)instance.getClassDefinition();
      // Trait blocks are matched by equals; a known one is written as (index << 2) + 1, with bit 0
      // set for an inline object and bit 1 clear for a trait reference, so index 2 gives 9.
      i = classDefinitions.indexOf(classDefinition);
      if (i != -1) {
        writeAMF3Integer((i << 2) + 1);
      } else {
        classDefinitions.add(classDefinition);
        int flags = (classDefinition.isExternalizable() ? 2 : 0) | (classDefinition.isDynamic() ? 4 : 0) | (classDefinition.getMemberCount()
            << 3);
        // Shifting the flags up one and adding 3 sets the inline-object and inline-traits bits; a
        // dynamic class with no sealed members has flags 4 and so header 0x0B.
        writeAMF3Integer((flags << 1) + 3);
        writeAMF3String(classDefinition.getClassName());
        for (int j = 0; j < classDefinition.getMemberCount(); j++) {
          writeAMF3String(classDefinition.getProperty(j));
        }
      }

      // An externalizable object carries a single value, taken from the empty key.
      if (classDefinition.isExternalizable()) {
        writeAMF3Packet(instance.get(""));
      } else {
        for (int j = 0; j < classDefinition.getMemberCount(); j++) {
          writeAMF3Packet(instance.get(classDefinition.getProperty(j)));
        }

        if (classDefinition.isDynamic()) {
          List keys = instance.getKeysInOrder();
          for (Iterator iter = keys.iterator(); iter.hasNext(); ) {
            String key = (String)iter.next();
            // Keys already written as sealed members are skipped; the empty name written after the
            // loop ends the dynamic list.
            if (!classDefinition.containsProperty(key)) {
              writeAMF3String(key);
              writeAMF3Packet(instance.get(key));
            }
          }
          writeAMF3String("");
        }
      }
    }
  }

  /**
   * This lookup, like those for XML and byte arrays, uses the list's indexOf, which compares by
   * equals, unlike the identity test that findReferencable applies to dates, arrays and objects.
   */
  private void writeAMF3XMLDocument(AMFXMLDocument xml) throws IOException {
    int i = referenceableObjects.indexOf(xml);
    if (i != -1) {
      writeAMF3Integer(i << 1);
    } else {
      referenceableObjects.add(xml);
      byte[] buf = xml.getXml().getBytes("UTF-8");
      writeAMF3Integer((buf.length << 1) + 1);
      out.write(buf);
    }
  }

  private void writeAMF3XML(AMFXML xml) throws IOException {
    int i = referenceableObjects.indexOf(xml);
    if (i != -1) {
      writeAMF3Integer(i << 1);
    } else {
      referenceableObjects.add(xml);
      byte[] buf = xml.getXml().getBytes("UTF-8");
      writeAMF3Integer((buf.length << 1) + 1);
      out.write(buf);
    }
  }

  private void writeAMF3ByteArray(byte[] bytes) throws IOException {
    int i = referenceableObjects.indexOf(bytes);
    if (i != -1) {
      writeAMF3Integer(i << 1);
    } else {
      referenceableObjects.add(bytes);
      writeAMF3Integer((bytes.length << 1) + 1);
      out.write(bytes);
    }
  }
}
