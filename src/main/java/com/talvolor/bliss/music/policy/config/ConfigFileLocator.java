/*
 * Finds bliss configuration files inside PlatformUtils.BLISS_CONF_DIR_ROOT, creating that
 * directory and any missing file on first use. A new file is filled from a classpath resource of
 * the same name with a .default suffix when one exists, or else left empty. On Mac OS X each
 * lookup also moves the activePolicies, settings and ui entries from
 * PlatformUtils.DOT_BLISS_IN_WORKING_DIRECTORY into the configuration root. hasConfiguration only
 * checks and creates nothing.
 */
package com.talvolor.bliss.music.policy.config;

import com.talvolor.bliss.platform.model.PlatformUtils;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.log4j.Logger;

public class ConfigFileLocator {
	private static final Logger LOG = Logger.getLogger(ConfigFileLocator.class);

	private static final String FILENAME_ACTIVE_POLICIES = "activePolicies";
	private static final String FILENAME_SETTINGS = "settings";

	public File findActivePoliciesFile() {
		return findConfigurationFile(FILENAME_ACTIVE_POLICIES);
	}

	public File findConfigurationFile(String fileName) {
		// A failed creation, or something at that path that isn't a directory, ends in
		// IllegalStateException, so no file is returned until the root is usable.
		if (!PlatformUtils.BLISS_CONF_DIR_ROOT.exists()) {
			try {
				FileUtils.forceMkdir(PlatformUtils.BLISS_CONF_DIR_ROOT);
			} catch (IOException e) {
				throw new IllegalStateException("Could not initialise configuration by creating conf directory root at " + PlatformUtils.BLISS_CONF_DIR_ROOT.getAbsolutePath() + ": " + e.getMessage(), e);
			}
		}
		if(!PlatformUtils.BLISS_CONF_DIR_ROOT.isDirectory()) {
			throw new IllegalStateException(PlatformUtils.BLISS_CONF_DIR_ROOT.getAbsolutePath() + " was not a directory. It needs to be so bliss configuration files can be stored inside.");
		}
		File confFile = new File(PlatformUtils.BLISS_CONF_DIR_ROOT, fileName);
		if(!confFile.exists()) {
			try {
				// Touched first so the file exists even with no default resource; the default's
				// lines then replace its contents.
				FileUtils.touch(confFile);
				InputStream defaultConfFile = getClass().getResourceAsStream("/"+fileName+".default");
				if(defaultConfFile != null) {
					try {
						FileUtils.writeLines(confFile, IOUtils.readLines(defaultConfFile));
					} finally {
						IOUtils.closeQuietly(defaultConfFile);
					}
				}
			} catch (IOException e) {
				throw new IllegalStateException("Could not initialise configuration by creating conf file at " + confFile.getAbsolutePath() + ": " + e.getMessage(), e);
			}
		}
		// Runs on every lookup, not only when the file was just created.
		moveOldConfigIfOsx();
		return confFile;
	}
	private void moveOldConfigIfOsx() {
		if(SystemUtils.IS_OS_MAC_OSX) {
			moveIfExists(new File(PlatformUtils.DOT_BLISS_IN_WORKING_DIRECTORY, FILENAME_ACTIVE_POLICIES));
			moveIfExists(new File(PlatformUtils.DOT_BLISS_IN_WORKING_DIRECTORY, FILENAME_SETTINGS));
			moveIfExists(new File(PlatformUtils.DOT_BLISS_IN_WORKING_DIRECTORY, "ui"));
		}
	}
	/**
	 * A failed move only logs a warning; the old file stays where it is and the lookup still
	 * returns its file.
	 */
	private void moveIfExists(File file) {
		if(file.exists()) {
			File newLoc = new File(PlatformUtils.BLISS_CONF_DIR_ROOT, file.getName());
			try {
				Files.move(file, newLoc);
			} catch (IOException e) {
				LOG.warn("Failed to move existing config file to " + newLoc);
			}
		}
	}
	public File findSettingsFile() {
		return findConfigurationFile(FILENAME_SETTINGS);
	}
	/**
	 * Creates nothing, unlike the find methods; a directory with that name gives false.
	 */
	public boolean hasConfiguration() {
		File confFile = new File(PlatformUtils.BLISS_CONF_DIR_ROOT, FILENAME_ACTIVE_POLICIES);
		return confFile.isFile();
	}
}
