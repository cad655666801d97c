package com.talvolor.bliss.platform.storage.model;

import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.file.util.FileStorageNode;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.SystemUtils;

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

	/**
	 * The tag's values in the nodes, in node order. Nodes without the tag, or failing to read it,
	 * give none.
	 */
	public static Iterable<String> getTagsFromSns(Tag tag, Iterable<? extends StorageNode> sns) {
		return ImmutableList.copyOf(Optional.presentInstances(Iterables.transform(sns, StorageNodeFunctions.optionalProperty(tag))));
	}

	/**
	 * The folders holding the nodes, each once.
	 */
	public static Set<StorageNode> parents(Collection<? extends StorageNode> sns) {
		return ImmutableSet.copyOf(Iterables.transform(sns, StorageNodeFunctions.GET_PARENT));
	}

	/**
	 * Whether the file system of any node tells upper from lower case in file names. Each node is
	 * tested on its nearest existing file or folder whose name has letters; when none can be
	 * tested, the usual case sensitivity of the operating system is assumed.
	 */
	public static boolean anySnsOnCaseSensitiveFilesystem(ImmutableList<StorageNode> sns) {
		for (StorageNode sn : sns) {
			File file = StorageNodeFunctions.GET_FILE.apply(sn).getAbsoluteFile();
			while (file != null && (!file.exists() || file.getName().toUpperCase().equals(file.getName().toLowerCase()))) {
				file = file.getParentFile();
			}
			if (file == null) {
				if (!SystemUtils.IS_OS_WINDOWS && !SystemUtils.IS_OS_MAC) {
					return true;
				}
				continue;
			}
			File otherCase = new File(file.getParentFile(), file.getName().equals(file.getName().toUpperCase())
					? file.getName().toLowerCase() : file.getName().toUpperCase());
			try {
				if (!otherCase.exists() || !Files.isSameFile(file.toPath(), otherCase.toPath())) {
					return true;
				}
			} catch (IOException e) {
				return true;
			}
		}
		return false;
	}

}
