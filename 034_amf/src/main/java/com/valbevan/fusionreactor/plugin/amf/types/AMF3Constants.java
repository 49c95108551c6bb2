package com.valbevan.fusionreactor.plugin.amf.types;

/**
 * This class defines the constants required for serializing data in the AMF3 transfer protocol.
 *
 */
public interface AMF3Constants {

	/**
	 * AMF3 integers are 29-bit signed values: 2^28 - 1 = 268435455 and -2^28 = -268435456. Values
	 * outside this range cannot be written as AMF3_INTEGER.
	 */
	public static final int MAX_INTEGER_VALUE = 268435455;
	public static final int MIN_INTEGER_VALUE = -268435456;

	/**
	 * AMF3 Packet
	 */
	int AMF3_PACKET = 0x11;

	/**
	 * Undefined type
	 */
	int AMF3_UNDEFINED = 0x00;

	/**
	 * Null type
	 */
	int AMF3_NULL = 0x01;

	/**
	 * False type
	 */
	int AMF3_FALSE = 0x02;

	/**
	 * True type
	 */
	int AMF3_TRUE = 0x03;

	/**
	 * Integers
	 */
	int AMF3_INTEGER = 0x04;

	/**
	 * Doubles
	 */
	int AMF3_NUMBER = 0x05;

	/**
	 * String
	 */
	int AMF3_STRING = 0x06;

	/**
	 * XML Document
	 */
	int AMF3_XML = 0x07;

	/**
	 * Date
	 */
	int AMF3_DATE = 0x08;

	/**
	 * Array
	 */
	int AMF3_ARRAY = 0x09;

	/**
	 * Object
	 */
	int AMF3_OBJECT = 0x0A;

	/**
	 * XML String
	 */
	int AMF3_XML_STRING = 0x0B;

	/**
	 * Byte Array
	 */
	int AMF3_BYTE_ARRAY = 0x0C;



}
