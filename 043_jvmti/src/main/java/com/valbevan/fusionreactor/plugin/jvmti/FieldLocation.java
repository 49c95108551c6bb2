package com.valbevan.fusionreactor.plugin.jvmti;

import com.valbevan.fusionreactor.plugin.jvmti.impl.AbstractLocation;

import java.lang.reflect.Field;
import java.lang.reflect.Member;

/**
 * An implementation of ILocation that represents a breakpoint on a field
 */
public class FieldLocation extends AbstractLocation implements ILocation {

	/**
	 * The field may be null, because the constructor does not check it.
	 */
	private final Field field;

	private final boolean onAccess;

	private final boolean onModification;

	/**
	 *
	 * @param field the field that triggers the breakpoint
	 * @param onAccess should the breakpoint be triggered when the field is read
	 * @param onModification should the breakpoint be triggered when the field is modified
	 */
	public FieldLocation(Field field, boolean onAccess, boolean onModification) {
		this.field = field;
		this.onAccess = onAccess;
		this.onModification = onModification;
	}

	public Field getField() {
		return field;
	}

	public boolean isOnAccess() {
		return onAccess;
	}

	public boolean isOnModification() {
		return onModification;
	}

	/**
	 * Returns the field itself, so the Member of this location is a Field rather than a method.
	 */
	@Override
	public Member getMember() {
		return field;
	}

}
