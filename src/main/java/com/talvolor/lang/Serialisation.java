/*
 * Reads one Java-serialised object, resolving its classes through a chosen class loader before the
 * default lookup.
 */
package com.talvolor.lang;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public class Serialisation {

	/**
	 * Reads one serialised object, finding its classes with the given class loader.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T deserialise(final ClassLoader classLoader, InputStream in)
			throws IOException, ClassNotFoundException {
		try (ObjectInputStream objectIn = new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				try {
					// Passing false skips running static initialisers; a miss falls back to
					// ObjectInputStream's own resolution.
					return Class.forName(desc.getName(), false, classLoader);
				} catch (ClassNotFoundException e) {
					return super.resolveClass(desc);
				}
			}
		}) {
			// Closing objectIn here also closes the given stream.
			return (T) objectIn.readObject();
		}
	}
}
