package com.talvolor.bliss.client;

import com.talvolor.bliss.music.policy.config.ConfigFileLocator;
import com.google.common.base.Optional;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Settings of the platform itself (ports, pool sizes, session options), kept in the "platform"
 * configuration file beside the policy settings.
 */
public class PlatformConfig {
	private static final Logger LOG = Logger.getLogger(PlatformConfig.class);
	private static final String FILENAME = "platform";

	/**
	 * Absent when the key isn't set or the file can't be read.
	 */
	public static synchronized Optional<String> getProperty(String key) {
		try {
			return Optional.fromNullable(load(configFile()).getProperty(key));
		} catch (IOException e) {
			LOG.warn("Couldn't read platform configuration, so " + key + " is not set", e);
			return Optional.absent();
		}
	}

	public static synchronized void setProperty(String key, String value) throws IOException {
		File file = configFile();
		Properties properties = load(file);
		properties.setProperty(key, value);
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, null);
		}
	}

	private static Properties load(File file) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		return properties;
	}

	private static File configFile() {
		return new ConfigFileLocator().findConfigurationFile(FILENAME);
	}
}
