package com.talvolor.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import com.talvolor.concurrent.Threads;

/**
 * Message bundles that live in the package of the class asking for them.
 */
public class Internationalisation {

	public static final Locale CURRENT_LOCALE = Locale.getDefault();

	/**
	 * The bundle of the given name in the calling class's package, for the current locale.
	 */
	public static ResourceBundle getBundle(String name) {
		return getBundle(name, Threads.getCallerClassName(1), CURRENT_LOCALE);
	}

	/**
	 * The bundle of the given name in the calling class's package, for the given locale.
	 */
	public static ResourceBundle getBundle(String name, Locale locale) {
		return getBundle(name, Threads.getCallerClassName(1), locale);
	}

	/**
	 * The bundle of the given name in the package of the named class, loaded by that class's
	 * loader when it can be found.
	 */
	public static ResourceBundle getBundle(String name, String callerClassName, Locale locale) {
		int lastDot = callerClassName.lastIndexOf('.');
		String baseName = lastDot < 0 ? name : callerClassName.substring(0, lastDot) + "." + name;
		ClassLoader loader;
		try {
			loader = Class.forName(callerClassName, false, Internationalisation.class.getClassLoader()).getClassLoader();
		} catch (ClassNotFoundException e) {
			loader = Internationalisation.class.getClassLoader();
		}
		return ResourceBundle.getBundle(baseName, locale, loader);
	}

	/**
	 * The bundle's message for the key with {0}, {1}... replaced by the parameters, formatted for
	 * the bundle's locale.
	 */
	public static String parameterised(ResourceBundle bundle, String key, Object... parameters) {
		return new MessageFormat(bundle.getString(key), bundle.getLocale()).format(parameters);
	}
}
