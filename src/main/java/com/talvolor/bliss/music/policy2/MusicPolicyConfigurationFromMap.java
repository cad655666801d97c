/*
 * Keeps a policy's settings in one map whose keys are the policy name, a dot and the plain key,
 * and converts plain keys to that form on every read and update. Updates and removals copy the map
 * into a new HashMap, change the copy and wrap it in a fresh instance, so earlier instances never
 * change.
 */
package com.talvolor.bliss.music.policy2;

import com.talvolor.bliss.client.MusicPolicyConfiguration;
import com.talvolor.bliss.music.policy.MusicPolicyName;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Properties;

/**
 * A policy's configuration read from settings whose keys carry the policy's name as prefix
 * ("coverArt.filename" for key "filename" of policy "coverArt"). Immutable: updates return a new
 * configuration.
 */
public class MusicPolicyConfigurationFromMap implements MusicPolicyConfiguration {
	private final MusicPolicyName name;
	private final Map<String, String> prefixedConfig;

	public MusicPolicyConfigurationFromMap(MusicPolicyName name, Map<String, String> prefixedConfig) {
		this.name = name;
		// ImmutableMap.copyOf rejects null keys and values, so passing a null newValue to
		// updateProperty fails at this line.
		this.prefixedConfig = ImmutableMap.copyOf(prefixedConfig);
	}

	private String prefixed(String configurationKey) {
		// Builds the key from the name's toString, so the prefix follows MusicPolicyName's text
		// form.
		return name.toString() + "." + configurationKey;
	}

	@Override
	public MusicPolicyName getName() {
		return name;
	}

	@Override
	public String getProperty(String configurationKey) {
		// Returns null when the key is not set.
		return prefixedConfig.get(prefixed(configurationKey));
	}

	@Override
	public MusicPolicyConfiguration updateProperty(String configurationKey, String newValue) {
		Map<String, String> updated = Maps.newHashMap(prefixedConfig);
		updated.put(prefixed(configurationKey), newValue);
		return new MusicPolicyConfigurationFromMap(name, updated);
	}

	@Override
	public MusicPolicyConfiguration removeProperty(String configurationKey) {
		Map<String, String> updated = Maps.newHashMap(prefixedConfig);
		// Removing a key that isn't present still returns a new configuration with the same
		// contents.
		updated.remove(prefixed(configurationKey));
		return new MusicPolicyConfigurationFromMap(name, updated);
	}

	/**
	 * The keys without the policy's prefix.
	 */
	@Override
	public Properties getProperties() {
		Properties properties = new Properties();
		String prefix = prefixed("");
		for (Map.Entry<String, String> entry : prefixedConfig.entrySet()) {
			// Precondition: every stored key starts with this policy's prefix, because the prefix
			// is cut off by its length without being checked, e.g. coverArt.filename becomes
			// filename.
			properties.setProperty(entry.getKey().substring(prefix.length()), entry.getValue());
		}
		return properties;
	}

	@Override
	public String toString() {
		return name + " " + prefixedConfig;
	}
}
