/*
 * Converts objects to and from JSON text or bytes; the Type enum picks the byte encoding, and
 * every method may throw SerializationException.
 */
package com.valbevan.fusionreactor.osgi;

import java.io.InputStream;

public interface IJsonSerializer {

    public String serialize(Object o) throws SerializationException;

    public byte[] serializeWith(Object o, Type type) throws SerializationException;

    public <T> T deserialize(byte[] b, Type type, Class<T> clz) throws SerializationException;

    public <T> T deserialize(InputStream stream, Type type, Class<T> clz) throws SerializationException;

    public enum Type {Smile, Json}
}
