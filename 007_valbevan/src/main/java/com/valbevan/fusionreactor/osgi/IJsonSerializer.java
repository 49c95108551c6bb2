package com.valbevan.fusionreactor.osgi;

import java.io.InputStream;

/**
 * OSGi service for working with JSON serialization.
 */
public interface IJsonSerializer {

    /**
     * The supported content types
     */
    public static enum Type {
        /**
         * Smile is the binary JSON form, matching the application/smile content type in the HTTP
         * builder.
         */
        Smile,
        Json
    }

    /**
     * Compression applied to serialized bytes; NONE means the data is used as is, ZLIB is the
     * deflate stream with a zlib header (no GZIP header).
     */
    public static enum ECompression {
        NONE,
        GZIP,
        ZLIB
    }

    /**
     * Serializes an object into a JSON string.
     *
     * @param object to serialize. Is NOT allowed to be null.
     * @return object as JSON
     * @throws com.valbevan.fusionreactor.osgi.SerializationException
     */
    String serialize(Object object) throws SerializationException;

    /**
     * Serializes an object into an byte array as specified with the Type.
     *
     * @param object to serialize. Is NOT allowed to be null.
     * @param type specifying what format should be used.
     * @return object serialized in the given format
     * @throws com.valbevan.fusionreactor.osgi.SerializationException
     */
    byte[] serializeWith(Object object, com.valbevan.fusionreactor.osgi.IJsonSerializer.Type type) throws SerializationException;

    /**
     * Deserializes a byte array into an object of the given class.
     *
     * @param <T> class reference for deserialization.
     * @param json byte array to deserialize
     * @param type specifying what format should be also deserialized.
     * @param clazz specify a class to deserialize into.
     * @throws SerializationException
     * @return the deserialized object
     */
    <T> T deserialize(byte[] json, Type type, Class<T> clazz) throws SerializationException;

    /**
     * Deserializes a byte array into an object of the given class.
     *
     * @param <T> class reference for deserialization.
     * @param json byte array to deserialize
     * @param type specifying what format should be also deserialized.
     * @param compression compression applied to the data
     * @param clazz specify a class to deserialize into.
     * @return the deserialized object
     * @throws SerializationException
     */
    <T> T deserialize(byte[] json, Type type, ECompression compression, Class<T> clazz) throws SerializationException;

    /**
     * Deserializes a stream into an object of the given class.
     *
     * @param <T> class reference for deserialization.
     * @param json stream to deserialize
     * @param type specifying what format should be also deserialized.
     * @param clazz specify a class to deserialize into.
     * @return the deserialized object
     * @throws SerializationException
     */
    <T> T deserialize(InputStream json, Type type, Class<T> clazz) throws SerializationException;

    /**
     * Deserializes a JSON string into an object of the given class.
     *
     * @param <T> class reference for deserialization.
     * @param json JSON string to deserialize
     * @param clazz specify a class to deserialize into.
     * @return the deserialized object
     * @throws com.valbevan.fusionreactor.osgi.SerializationException
     */
    <T> T deserialize(String json, Type type, Class<T> clazz) throws SerializationException;

    /**
     * Deserializes a stream into an object of the given class.
     *
     * @param <T> class reference for deserialization.
     * @param json stream to deserialize
     * @param type specifying what format should be also deserialized.
     * @param compression compression applied to the data
     * @param clazz specify a class to deserialize into.
     * @return the deserialized object
     * @throws SerializationException
     */
    <T> T deserialize(InputStream json, Type type, ECompression compression, Class<T> clazz) throws SerializationException;

    /**
     * Compresses a byte array with the specified compression format.
     *
     * @param array byte array to use.
     * @param compressionType for the used container format
     * @return compressedData the compressed byte array
     * @throws SerializationException
     */
    byte[] compress(byte[] array, ECompression compressionType) throws SerializationException;

    /**
     * Decompresses a byte array.
     *
     * @param compressedArray byte array to decompress.
     * @param compressionType, the used container format
     * @return decompressedData the decompress byte array
     * @throws SerializationException
     */
    byte[] decompress(byte[] compressedArray, ECompression compressionType) throws SerializationException;

}
