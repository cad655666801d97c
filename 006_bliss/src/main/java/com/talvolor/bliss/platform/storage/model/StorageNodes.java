package com.talvolor.bliss.platform.storage.model;

import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.file.util.FileStorageNode;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import java.io.File;
import java.util.Map;

public class StorageNodes {

	public static final Ordering<StorageNode> ORDER_BY_FILE = Ordering.natural().onResultOf(StorageNodeFunctions.GET_LIBRARY_RELATIVE_PATH);
	/**
	 * Sorts by library path first, then by library-relative path.
	 */
	public static final Ordering<StorageNode> ORDER_BY_FOLDER_THEN_FILE = Ordering.natural().onResultOf(StorageNodeFunctions.GET_LIBRARY_PATH).compound(ORDER_BY_FILE);

	public static StorageNode mutable(String path) {
		return mutable(path, ImmutableMap.<Tag, String> of());
	}

	public static StorageNode mutable(String path, Map<Tag, String> properties) {
		// The library is always "/". Each property is applied through a clone, so the node
		// returned is the last clone made.
		MutablePropertyStorageNode sn = new MutablePropertyStorageNode("/", path);
		for (Map.Entry<Tag, String> propEntry : properties.entrySet()) {
			sn = sn.cloneAndSetProperty(propEntry.getKey(), propEntry.getValue());
		}
		return sn;
	}

	public static StorageNode mutableWithStringTagNames(String path, Map<String, String> properties) {
		Map<Tag, String> propMap = Maps.newHashMapWithExpectedSize(properties.size());
		for(Map.Entry<String, String> entry : properties.entrySet()){
			propMap.put(Tag.valueOf(entry.getKey()), entry.getValue());
		}

		return mutable(path, propMap);
	}

	/**
	 * This is a lazy view: new FileStorageNode instances are created each time the result is
	 * iterated.
	 */
	public static Iterable<StorageNode> forFiles(Iterable<File> files) {
		return Iterables.transform(files, new Function<File, StorageNode>() {
			@Override
			public StorageNode apply(File file) {
				return new FileStorageNode(file);
			}
		});
	}

}
