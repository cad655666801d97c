package com.talvolor.util;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.google.common.collect.ImmutableList;

/**
 * Facts about the system and the running VM, beside those of commons-lang's SystemUtils.
 */
public class SystemUtils {

	/**
	 * True on Linux with a 64 bit VM.
	 */
	public static final boolean IS_LINUX_64_BIT = org.apache.commons.lang3.SystemUtils.IS_OS_LINUX
			&& String.valueOf(org.apache.commons.lang3.SystemUtils.OS_ARCH).contains("64");

	/**
	 * The system properties, sorted by name.
	 */
	public static List<Map.Entry<Object, Object>> getSortedSystemPropertiesEntries() {
		Map<String, Map.Entry<Object, Object>> sorted = new TreeMap<String, Map.Entry<Object, Object>>();
		for (Map.Entry<Object, Object> entry : System.getProperties().entrySet()) {
			sorted.put(String.valueOf(entry.getKey()), entry);
		}
		return new ArrayList<Map.Entry<Object, Object>>(sorted.values());
	}

	/**
	 * The arguments the VM was started with, sorted.
	 */
	public static List<String> getSortedVmArgs() {
		List<String> arguments = new ArrayList<String>(ManagementFactory.getRuntimeMXBean().getInputArguments());
		java.util.Collections.sort(arguments);
		return arguments;
	}

	/**
	 * The environment variables, sorted by name.
	 */
	public static List<Map.Entry<String, String>> getEnvironmentVariableEntries() {
		return ImmutableList.copyOf(new TreeMap<String, String>(System.getenv()).entrySet());
	}
}
