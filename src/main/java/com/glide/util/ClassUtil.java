/*
 * Creates objects from class names: a name may be simple, in which case each of the given
 * packages is tried in turn; the class must be of the expected type. Failures are logged and
 * give null, except where the caller asks for a typed instance by full name.
 */
package com.glide.util;

import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

public final class ClassUtil {
	private static final Logger fLogger = LoggerFactory.getLogger(ClassUtil.class);

	private ClassUtil() {
	}

	/** The class name without its package (and outer class). */
	public static String getShortClassName(Class<?> c) {
		String n = c.getName();
		return n.substring(Math.max(n.lastIndexOf('.'), n.lastIndexOf('$')) + 1);
	}

	public static Object newInstance(String className) {
		return newInstance(ClassUtil.class.getClassLoader(), className, Object.class, null, null, null);
	}

	/** A new instance through the no-argument constructor; any failure is thrown. */
	public static <T> T newInstance(String className, Class<T> type) {
		try {
			return type.cast(create(ClassUtil.class.getClassLoader().loadClass(className), type, null, null));
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot create " + className + ": " + e, e);
		}
	}

	public static Object newInstance(String className, Class<?> type, Class<?>[] paramTypes, Object[] params) {
		return newInstance(ClassUtil.class.getClassLoader(), className, type, null, paramTypes, params);
	}

	/**
	 * A new instance of the class (tried as given, then in each package) through the constructor
	 * with the parameter types; null when it cannot be found or created.
	 */
	public static Object newInstance(ClassLoader cl, String className, Class<?> type, String[] packages,
			Class<?>[] paramTypes, Object[] params) {
		Class<?> c = find(cl, className, packages);
		if (c == null) {
			fLogger.error("Class not found: " + className);
			return null;
		}
		try {
			return create(c, type, paramTypes, params);
		} catch (ReflectiveOperationException | RuntimeException e) {
			fLogger.error("Cannot create " + c.getName() + ": " + e, e);
			return null;
		}
	}

	/**
	 * The class a worker or monitor name stands for: a fully qualified name, a simple name in one
	 * of the packages, or a dotted name relative to one of them (sourcecontrol.CreateTagProbe).
	 * Null when none is found, or when it is abstract or not of the given type.
	 */
	public static Class<?> getClass(ClassLoader cl, String name, Class<?> type, String[] packages) {
		if (name == null || name.trim().isEmpty())
			return null;
		Class<?> c = find(cl, name.trim(), packages);
		if (c == null || java.lang.reflect.Modifier.isAbstract(c.getModifiers()) || c.isInterface() || !type.isAssignableFrom(c))
			return null;
		return c;
	}

	private static Class<?> find(ClassLoader cl, String name, String[] packages) {
		try {
			return Class.forName(name, true, cl);
		} catch (ClassNotFoundException | LinkageError e) {
			// try the packages
		}
		if (packages != null)
			for (String p : packages)
				try {
					return Class.forName(p + "." + name, true, cl);
				} catch (ClassNotFoundException | LinkageError e) {
					// next package
				}
		return null;
	}

	private static Object create(Class<?> c, Class<?> type, Class<?>[] paramTypes, Object[] params) throws ReflectiveOperationException {
		if (!type.isAssignableFrom(c))
			throw new ClassCastException(c.getName() + " is not a " + type.getName());
		return c.getConstructor(paramTypes == null ? new Class<?>[0] : paramTypes).newInstance(params == null ? new Object[0] : params);
	}
}
