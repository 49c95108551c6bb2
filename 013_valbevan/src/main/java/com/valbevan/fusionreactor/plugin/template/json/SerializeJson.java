package com.valbevan.fusionreactor.plugin.template.json;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Converts plain Java values to JSON and back.
 * <p>
 * {@link #serialize(Object)} turns maps into JSON objects (keys through String.valueOf, in the map's order),
 * collections and arrays into JSON arrays, and keeps strings, numbers, booleans and null. {@link IJson} and other JSONAware values are
 * embedded as the text they write themselves; enums become their name, dates their time in milliseconds, and any
 * other object its toString(). The result's toString() is always the JSON text, so callers may either embed the
 * result in another structure handed to serialize, or call toString() on it.
 * <p>
 * {@link #deSerialize(String)} and {@link #deSerializeJson(String)} parse JSON text into Map (objects, keeping the
 * order of their keys), List (arrays), String, Long, Double, Boolean and null.
 */
public class SerializeJson {

    /**
     * Parses JSON objects into maps that keep the order of their keys.
     */
    private static final ContainerFactory ORDERED = new ContainerFactory() {
        public Map createObjectContainer() {
            return new JsonMap();
        }

        public List creatArrayContainer() {
            return new JSONArray();
        }
    };

    private SerializeJson() {
    }

    /**
     * @param object the value to convert
     * @return a JSON object (a Map), a JSONArray (a List), or for any other value an {@link IJson} holding its JSON
     * text
     */
    public static Object serialize(Object object) {
        Object converted = convert(object);
        if (converted instanceof JsonMap || converted instanceof JSONArray) {
            return converted;
        }
        return new JsonText(JSONValue.toJSONString(converted));
    }

    /**
     * Parses JSON text.
     *
     * @return the parsed value, or null when the text is null or not valid JSON
     */
    public static Object deSerialize(String json) {
        if (json == null) {
            return null;
        }
        try {
            return new JSONParser().parse(json, ORDERED);
        } catch (ParseException e) {
            return null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Parses JSON text; unlike {@link #deSerialize(String)} invalid text is an error.
     *
     * @return the parsed value (null for the text "null")
     * @throws IllegalArgumentException when the text is null or not valid JSON
     */
    public static Object deSerializeJson(String json) {
        if (json == null) {
            throw new IllegalArgumentException("No JSON text given");
        }
        try {
            return new JSONParser().parse(json, ORDERED);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid JSON: " + e, e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object convert(Object object) {
        if (object == null || object instanceof String || object instanceof Number || object instanceof Boolean) {
            return object;
        }
        if (object instanceof JSONObject || object instanceof JSONArray) {
            // json-simple containers may still hold values it cannot write (arrays, enums): convert their content
            if (object instanceof JSONObject) {
                return convertMap((Map) object);
            }
            return convertCollection((Collection) object);
        }
        if (object instanceof JSONAware) {
            return object;
        }
        if (object instanceof Map) {
            return convertMap((Map) object);
        }
        if (object instanceof Collection) {
            return convertCollection((Collection) object);
        }
        if (object.getClass().isArray()) {
            JSONArray array = new JSONArray();
            int length = Array.getLength(object);
            for (int i = 0; i < length; i++) {
                array.add(convert(Array.get(object, i)));
            }
            return array;
        }
        if (object instanceof Character) {
            return String.valueOf(object);
        }
        if (object instanceof Enum) {
            return ((Enum) object).name();
        }
        if (object instanceof Date) {
            return ((Date) object).getTime();
        }
        return String.valueOf(object);
    }

    @SuppressWarnings("unchecked")
    private static JsonMap convertMap(Map map) {
        JsonMap json = new JsonMap();
        for (Iterator it = map.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            json.put(String.valueOf(entry.getKey()), convert(entry.getValue()));
        }
        return json;
    }

    @SuppressWarnings("unchecked")
    private static JSONArray convertCollection(Collection collection) {
        JSONArray array = new JSONArray();
        for (Object o : collection) {
            array.add(convert(o));
        }
        return array;
    }

    /**
     * A JSON object that keeps the order its entries were put in.
     */
    private static final class JsonMap extends LinkedHashMap<String, Object> implements JSONAware {

        public String toJSONString() {
            return JSONObject.toJSONString(this);
        }

        @Override
        public String toString() {
            return toJSONString();
        }
    }

    /**
     * Ready JSON text of a value that is neither an object nor an array.
     */
    private static final class JsonText implements IJson {
        private final String text;

        private JsonText(String text) {
            this.text = text;
        }

        public String toJSONString() {
            return text;
        }

        public String toString() {
            return text;
        }
    }
}
