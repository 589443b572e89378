/*
 * Creates an object of a class named at run time (e.g. the configured encrypter) through its
 * no-argument constructor, checking that it is of the expected type.
 */
package com.quavonia.mid.util;

public class ClassUtil {

	public static <T> T newInstance(String className, Class<T> type) throws ReflectiveOperationException {
		Class<?> c = Class.forName(className, true, ClassUtil.class.getClassLoader());
		if (!type.isAssignableFrom(c))
			throw new ClassCastException(className + " is not a " + type.getName());
		return type.cast(c.getDeclaredConstructor().newInstance());
	}
}
