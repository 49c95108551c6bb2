package com.valbevan.fusionreactor.plugin.amf.types;

/**
 * This class defines the constants required for serializing data in the AMF0 transfer protocol.
 *
 */
public interface AMF0Constants {
	/**
	 * Number
	 */
	int NUMBER = 0x00;
	/**
	 * Boolean
	 */
	int BOOLEAN = 0x01;
	/**
	 * String
	 */
	int STRING = 0x02;
	/**
	 * Object
	 */
	int OBJECT = 0x03;
	/**
	 * NULL
	 */
	int NULL = 0x05;
	/**
	 * Undefined
	 */
	int UNDEFINED = 0x06;
	/**
	 * Reference
	 */
	int REFERENCE = 0x07;
	/**
	 * Mixed array
	 */
	int MIXED_ARRAY = 0x08;
	/**
	 * Object end marker
	 */
	int END_OF_ARRAY = 0x09;
	/**
	 * Array
	 */
	int ARRAY = 0x0A;
	/**
	 * Date
	 */
	int DATE = 0x0B;
	/**
	 * AS Object
	 */
	int AS_OBJECT = 0x0D;
	/**
	 * XML Document
	 */
	int XML_DOCUMENT = 0x0F;
	/**
	 * Custom Class
	 */
	int CUSTOM_CLASS = 0x10;
	/**
	 * AMF3 Packet
	 */
	int AMF3 = 0x11;
}
