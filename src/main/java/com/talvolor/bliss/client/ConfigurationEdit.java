package com.talvolor.bliss.client;

/**
 * A change to the configuration that is applied when committed.
 */
public interface ConfigurationEdit {
	PolicyConfigurationProgress commit();
}
