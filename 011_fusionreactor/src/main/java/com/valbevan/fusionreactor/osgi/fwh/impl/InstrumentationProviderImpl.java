package com.valbevan.fusionreactor.osgi.fwh.impl;

import com.valbevan.fusionreactor.osgi.fwh.IInstrumentationProvider;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

public class InstrumentationProviderImpl implements IInstrumentationProvider {

	private Instrumentation instrumentation;

	public InstrumentationProviderImpl(Instrumentation instrumentation) {
		this.instrumentation = instrumentation;
	}

	@Override
	public Instrumentation getInstrumentation() {
		return instrumentation;
	}

	/**
	 * <p>This method exploits the instrumentation method {@link Instrumentation#getObjectSize(Object)} to
	 * calculate the deep size of an object. It does this by traversing all the fields of the object and returns the
	 * calculated deep size of the entire object.</p>
	 * <p>It records the identity hash codes of already processed objects
	 * to not enter infinite loops, as an object referenced,
	 * for instance, in an Array or Collection may have a circular reference
	 * to the Array or Collection itself.</p>
	 *
	 * @param obj the object you are trying to find the deep size of.
	 * @return the deep size of the object
	 * @throws IllegalStateException If the instrumentation provider has not been set for this class
	 *                               {@link InstrumentationProviderImpl}
	 */
	@Override
	public long getDeepObjectSize(Object obj) throws IllegalStateException {

		if (instrumentation == null) {
			throw new IllegalStateException(
					"Java Instrumentation is not available");
		}

		if (obj == null) {
			return 0;
		}

		long size = 0;
		// An explicit stack is used in place of recursion so deep object graphs cannot overflow
		// the call stack.
		Stack<Object> objectStack = new Stack<>();
		Set<Integer> processedObjects = new HashSet<>();
		Class<?> clazz = null;
		Class<?> componentType = null;

		objectStack.push(obj);

		while (!objectStack.isEmpty()) {
			Object currentObject = objectStack.pop();

			// Identity hash codes can collide, so two distinct objects may share a code and the
			// second is skipped, making the result a possible undercount.
			if (processedObjects.add(System.identityHashCode(currentObject))) {

				if (currentObject == null) {
					continue;
				}

				size += instrumentation.getObjectSize(currentObject);
				clazz = currentObject.getClass();

				// Primitive arrays are counted by their own size only; object arrays add their
				// non-null elements.
				if (clazz.isArray() && !clazz.getComponentType().isPrimitive()) {
					for (Object element : (Object[]) currentObject) {
						if (element != null) {
							objectStack.push(element);
						}
					}
					continue;
				}

				// Walks up to Object so inherited instance fields are counted too; static fields
				// are skipped.
				while (clazz != null) {
					for (Field field : clazz.getDeclaredFields()) {
						if ((field.getModifiers() & Modifier.STATIC) == 0) {
							if (!field.getType().isPrimitive()) {
								// Fields that are not open to reflection are skipped.
								try {
									field.setAccessible(true);
								} catch (RuntimeException re) {
									continue;
								}
								try {
									Object child = field.get(currentObject);
									if (child != null) {
										objectStack.push(child);
									}
								} catch (IllegalAccessException iae) {
									throw new RuntimeException(iae);
								}
							}
						}
					}
					clazz = clazz.getSuperclass();
				}
			}
		}
		return size;
	}
}
