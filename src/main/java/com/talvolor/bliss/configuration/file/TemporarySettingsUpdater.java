/*
 * Rewrites a settings file in place by loading it into a Properties object and storing it straight
 * back. The private constructor leaves only static helpers.
 */
package com.talvolor.bliss.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Logger;

class TemporarySettingsUpdater {

	private static final Logger LOG = Logger.getLogger(TemporarySettingsUpdater.class);
	
	public static final String LEGACY_MAX_HEIGHT = "maxHeight";
	public static final String LEGACY_MAX_WIDTH = "maxWidth";
	public static final String LEGACY_MIN_HEIGHT = "minHeight";
	public static final String LEGACY_MIN_WIDTH = "minWidth";
	public static final String LEGACY_DONT_EMBED_COVER_ART = "dontEmbedCoverArt";
	public static final String LEGACY_FILENAME = "destinationFilename";
	
	private TemporarySettingsUpdater() {
	}
	
	/** Loads the config file and writes it back unchanged in content. */
	public static void update(File configFile) throws IOException {
		Properties properties = new Properties();
		loadProps(configFile, properties);
		// Loading must finish and close its stream before saveProps opens the file for output,
		// because opening it truncates the file. The reverse order would read an empty file and
		// save it back empty.
		saveProps(configFile, properties);
	}

	private static void saveProps(File configFile, Properties properties)
			throws FileNotFoundException, IOException {
		FileOutputStream fos = new FileOutputStream(configFile);
		try {
		    // With a null comment no line of our own is added, but any comments that were in the
		    // file are lost, since load keeps only key/value pairs.
		    properties.store(fos, /* comments */ null);
		} finally {
			fos.close();
		}
	}

	private static void loadProps(File configFile, Properties properties)
			throws FileNotFoundException, IOException {
		FileInputStream fileInputStream = new FileInputStream(configFile);
		try {
			properties.load(fileInputStream);
		} finally {
			fileInputStream.close();
		}
	}

	/**
	 * Calls the closure once for each name from propertyNames, which also covers keys inherited
	 * from a defaults object, and looks up each value with getProperty.
	 */
	private static void forEachProperty(Properties properties, PropertyClosure propertyClosure) {
		Enumeration<?> propertyNames = properties.propertyNames();
		
		while (propertyNames.hasMoreElements()) {
			String key = (String) propertyNames.nextElement();
			String value = properties.getProperty(key);
			propertyClosure.run(key, value);
		}
	}
	
	private static interface PropertyClosure {
		public void run(String key, String value);
	}
}
