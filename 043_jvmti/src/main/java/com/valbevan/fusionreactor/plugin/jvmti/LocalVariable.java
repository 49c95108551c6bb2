/*
 * Pairs a reflected type with a value for a local variable, and converts between incoming type
 * strings and Java types. fromJni maps a one-letter primitive descriptor, or one of nine wrapper
 * or String descriptors, to a Class and falls back to Object for anything else. toObject turns
 * edited text into a value of a given type. The editable checks decide which types can take new
 * values, and the EDITABLE_TYPES set used by the instance check is filled in a static block before
 * any instance exists.
 */
package com.valbevan.fusionreactor.plugin.jvmti;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LocalVariable {

	private final Type type;
	private final Object value;

	public LocalVariable(Type type, Object value) {
		this.type = type;
		this.value = value;
	}

	/**
	 * Resolves the descriptor through fromJni, so an unrecognized descriptor yields Object.class
	 * rather than failing, while a null descriptor throws NullPointerException.
	 */
	public LocalVariable(String jniType, Object value) {
		this.type = fromJni(jniType);
		this.value = value;
	}

	public Type getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}

	public boolean isPrimitive() {
		return LocalVariable.isPrimitive(this.type);
	}

	public static final boolean isPrimitive(Type t) {
		return int.class.equals(t) ||
				float.class.equals(t) ||
				long.class.equals(t) ||
				short.class.equals(t) ||
				char.class.equals(t) ||
				double.class.equals(t) ||
				byte.class.equals(t) ||
				boolean.class.equals(t);
	}

	/**
	 * Unlike the instance isEditable, this accepts only the eight primitives and String, not
	 * wrapper classes such as Integer.
	 */
	public static final boolean isEditable(Type t) {
		return isPrimitive(t) || String.class.equals(t);
	}

	public String toString() {
		return "LocalVariable:" + this.type + "=" + this.value;
	}

	public boolean isEditable() {
		return EDITABLE_TYPES.contains(type);
	}
	
	/**
	 * Example: "J" gives long.class, "Ljava/lang/Long;" gives Long.class through the map, and an
	 * array descriptor such as "[I" gives Object.class.
	 */
	public static final Type fromJni(String jniType) {
		if(jniType.equals("I"))
			return int.class;
		if(jniType.equals("S"))
			return short.class;
		if(jniType.equals("C"))
			return char.class;
		if(jniType.equals("B"))
			return byte.class;
		if(jniType.equals("Z"))
			return boolean.class;
		if(jniType.equals("J"))
			return long.class;
		if(jniType.equals("F"))
			return float.class;
		if(jniType.equals("D"))
			return double.class;
		Class c = EDITABLE_JNI_CLASSES.get(jniType);
		if(c != null)
			return c;
		return Object.class;
	}

	private static final Map<String, Class> EDITABLE_JNI_CLASSES;

	static {
		EDITABLE_JNI_CLASSES = new HashMap<String, Class>();
		EDITABLE_JNI_CLASSES.put("Ljava/lang/Integer;", Integer.class);
		EDITABLE_JNI_CLASSES.put("Ljava/lang/Short;", Short.class);
		EDITABLE_JNI_CLASSES.put("Ljava/lang/Character;", Character.class);
		EDITABLE_JNI_CLASSES.put("Ljava/lang/Byte;", Byte.class);
		EDITABLE_JNI_CLASSES.put("Ljava/lang/Boolean;", Boolean.class);
		EDITABLE_JNI_CLASSES.put("Ljava/lang/Long;", Long.class);
		EDITABLE_JNI_CLASSES.put("Ljava/lang/Float;", Float.class);
		EDITABLE_JNI_CLASSES.put("Ljava/lang/Double;", Double.class);
		EDITABLE_JNI_CLASSES.put("Ljava/lang/String;", String.class);

	}

	private static final Set<Type> EDITABLE_TYPES;

	static {
		EDITABLE_TYPES = new HashSet<Type>();
		EDITABLE_TYPES.add(Integer.class);
		EDITABLE_TYPES.add(Short.class);
		EDITABLE_TYPES.add(Character.class);
		EDITABLE_TYPES.add(Byte.class);
		EDITABLE_TYPES.add(Boolean.class);
		EDITABLE_TYPES.add(Long.class);
		EDITABLE_TYPES.add(Float.class);
		EDITABLE_TYPES.add(Double.class);
		EDITABLE_TYPES.add(String.class);

		EDITABLE_TYPES.add(int.class);
		EDITABLE_TYPES.add(short.class);
		EDITABLE_TYPES.add(char.class);
		EDITABLE_TYPES.add(byte.class);
		EDITABLE_TYPES.add(boolean.class);
		EDITABLE_TYPES.add(long.class);
		EDITABLE_TYPES.add(float.class);
		EDITABLE_TYPES.add(double.class);
	}

	/**
	 * Turns text into a value of the given type, boxing primitives, so "42" for int.class gives
	 * Integer 42. Bad numeric text throws NumberFormatException, while Boolean.parseBoolean yields
	 * false for anything but "true" in any case.
	 */
	public static Object toObject(Type type, String value) {
		if(value == null)
			return null;
		// The bare word null means a null value, and the quoted form below lets a String be set to
		// the four letters null instead.
		if(value.equals("null"))
			return null;
		if(value.equals("\"null\"")) {
			return "null";
		}
		if(Boolean.class == type || boolean.class == type) {
			return Boolean.parseBoolean(value);
		}
		if(Byte.class == type || byte.class == type) {
			return Byte.parseByte(value);
		}
		if(Short.class == type || short.class == type) {
			return Short.parseShort(value);
		}
		if(Integer.class == type || int.class == type) {
			return Integer.parseInt(value);
		}
		if(Long.class == type || long.class == type) {
			return Long.parseLong(value);
		}
		if(Float.class == type || float.class == type) {
			return Float.parseFloat(value);
		}
		if(Double.class == type || double.class == type) {
			return Double.parseDouble(value);
		}
		if(Character.class == type || char.class == type) {
			// An empty string cannot give a char, so the empty String itself is returned;
			// otherwise only the first character is kept, so "xy" gives 'x'.
			if(value.isEmpty())
				return value;
			return value.charAt(0);
		}
		// Types without a parser, String included, get the text unchanged.
		return value;
	}
}
