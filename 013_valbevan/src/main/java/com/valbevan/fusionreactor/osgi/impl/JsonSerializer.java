package com.valbevan.fusionreactor.osgi.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;
import com.valbevan.fusionreactor.osgi.IJsonSerializer;
import com.valbevan.fusionreactor.osgi.SerializationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Service;

/**
 * The core's {@link IJsonSerializer}, built on Jackson: one object mapper for JSON text and one for
 * Smile, the binary form of JSON. Both are made once and shared by every caller (a configured
 * mapper is thread safe).
 * <p>
 * Compression: {@link IJsonSerializer.ECompression#NONE} uses the bytes as they are,
 * {@link IJsonSerializer.ECompression#GZIP} is the GZIP container and
 * {@link IJsonSerializer.ECompression#ZLIB} the deflate stream with a zlib header.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IJsonSerializer.class)
public class JsonSerializer implements IJsonSerializer {

    private final ObjectMapper jsonMapper = new ObjectMapper();
    private final ObjectMapper smileMapper = new ObjectMapper(new SmileFactory());

    public String serialize(Object object) throws SerializationException {
        try {
            return jsonMapper.writeValueAsString(object);
        } catch (IOException e) {
            throw new SerializationException("Could not serialize " + describe(object) + " to JSON", e);
        } catch (RuntimeException e) {
            throw new SerializationException("Could not serialize " + describe(object) + " to JSON", e);
        }
    }

    public byte[] serializeWith(Object object, Type type) throws SerializationException {
        try {
            return mapper(type).writeValueAsBytes(object);
        } catch (IOException e) {
            throw new SerializationException("Could not serialize " + describe(object) + " to " + type, e);
        } catch (RuntimeException e) {
            throw new SerializationException("Could not serialize " + describe(object) + " to " + type, e);
        }
    }

    public <T> T deserialize(byte[] json, Type type, Class<T> clazz) throws SerializationException {
        try {
            return mapper(type).readValue(json, clazz);
        } catch (IOException e) {
            throw new SerializationException("Could not deserialize " + type + " data to " + clazz.getName(), e);
        } catch (RuntimeException e) {
            throw new SerializationException("Could not deserialize " + type + " data to " + clazz.getName(), e);
        }
    }

    public <T> T deserialize(byte[] json, Type type, ECompression compression, Class<T> clazz)
            throws SerializationException {
        return deserialize(decompress(json, compression), type, clazz);
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public <T> T deserialize(InputStream json, Type type, Class<T> clazz) throws SerializationException {
        try {
            return mapper(type).readValue(json, clazz);
        } catch (IOException e) {
            throw new SerializationException("Could not deserialize " + type + " data to " + clazz.getName(), e);
        } catch (RuntimeException e) {
            throw new SerializationException("Could not deserialize " + type + " data to " + clazz.getName(), e);
        }
    }

    /**
     * Smile is binary, so a string can only hold JSON text: for {@link IJsonSerializer.Type#Smile} the
     * Smile reader refuses it and a {@link SerializationException} is thrown.
     */
    public <T> T deserialize(String json, Type type, Class<T> clazz) throws SerializationException {
        try {
            return mapper(type).readValue(json, clazz);
        } catch (IOException e) {
            throw new SerializationException("Could not deserialize " + type + " data to " + clazz.getName(), e);
        } catch (RuntimeException e) {
            throw new SerializationException("Could not deserialize " + type + " data to " + clazz.getName(), e);
        }
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public <T> T deserialize(InputStream json, Type type, ECompression compression, Class<T> clazz)
            throws SerializationException {
        InputStream in;
        try {
            in = decompressing(json, compression);
        } catch (IOException e) {
            throw new SerializationException("Could not read the " + compression + " header of the data", e);
        }
        return deserialize(in, type, clazz);
    }

    public byte[] compress(byte[] array, ECompression compressionType) throws SerializationException {
        if (compressionType == null || compressionType == ECompression.NONE) {
            return array;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.max(32, array.length / 2));
        try {
            OutputStream out = compressionType == ECompression.GZIP ? new GZIPOutputStream(bytes)
                    : new DeflaterOutputStream(bytes);
            try {
                out.write(array);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new SerializationException("Could not compress the data with " + compressionType, e);
        }
        return bytes.toByteArray();
    }

    public byte[] decompress(byte[] compressedArray, ECompression compressionType) throws SerializationException {
        if (compressionType == null || compressionType == ECompression.NONE) {
            return compressedArray;
        }
        try {
            InputStream in = decompressing(new ByteArrayInputStream(compressedArray), compressionType);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(32, compressedArray.length * 4));
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new SerializationException("Could not decompress the data with " + compressionType, e);
        }
    }

    /**
     * @return the stream that reads the data of the given stream uncompressed
     */
    private static InputStream decompressing(InputStream in, ECompression compression) throws IOException {
        if (compression == ECompression.GZIP) {
            return new GZIPInputStream(in);
        }
        if (compression == ECompression.ZLIB) {
            return new InflaterInputStream(in);
        }
        return in;
    }

    private ObjectMapper mapper(Type type) {
        return type == Type.Smile ? smileMapper : jsonMapper;
    }

    private static String describe(Object object) {
        return object == null ? "null" : "an object of " + object.getClass().getName();
    }
}
