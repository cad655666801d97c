/*
 * Base for nodes identified by a library string and a relative path string, both fixed at
 * construction. The identifier, the library and relative files, the parent path, equality and
 * hashing are all derived from these two strings. Subclasses supply property storage, and `moveTo`
 * moves values through the subclass's `getProperties`, `setProperty` and `removeProperty`.
 * `exists` is true unless a subclass overrides it.
 */
package com.talvolor.bliss.platform.storage.model;

import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodeStoreException;
import com.talvolor.bliss.platform.storage.Tag;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Logger;

public abstract class IdentifiedStorageNode implements StorageNode, Serializable {
	private static final Logger LOG = Logger.getLogger(IdentifiedStorageNode.class);
	protected final String lib;
	protected final String rel;

	public IdentifiedStorageNode(String library, String relative) {
		this.lib = library;
		this.rel = relative;
	}

	@Override
	public final URI getIdentifer() {
		// `File.toURI` resolves the path against the working directory when it is relative. It
		// also adds a trailing "/" when the path is an existing directory.
		return new File(lib, rel).toURI();
	}

	protected String getScheme() {
		return "file";
	}

	protected String getRelativePathParent() {
		return getRelativePathParent(rel);
	}

	/**
	 * The parent always ends with a separator. For example, "a/b/c.mp3" gives "a/b/", "c.mp3" has
	 * no parent and gives the bare separator, and "/x" gives "/" unchanged because it already ends
	 * with one.
	 */
	public static String getRelativePathParent(String path) {
		String parentPath = new File(path).getParent();

		if (parentPath == null) {
			return File.separator;
		}

		return parentPath.endsWith(File.separator) ? parentPath : parentPath + File.separator;
	}

	public final boolean equals(Object obj) {
		if (!(obj instanceof IdentifiedStorageNode))
			return false;

		IdentifiedStorageNode compare = (IdentifiedStorageNode) obj;
		return new EqualsBuilder().append(lib, compare.lib).append(rel, compare.rel).isEquals();
	}

	public final int hashCode() {
		return new HashCodeBuilder().append(lib).append(rel).toHashCode();
	}

	public final String toString() {
		return new ToStringBuilder(this).append(getIdentifer()).append(lib).append(rel).toString();
	}

	@Override
	public boolean sharesParentWith(StorageNode... nodes) {
		// Opaque URIs have no hierarchical path, so they fail at once. Otherwise the text before
		// the last "/" is compared: "/lib/a/x.mp3" and "/lib/a/y.mp3" both give "/lib/a" and
		// match. An empty argument list gives true.
		URI uri = getIdentifer();
		for (StorageNode storageNode : nodes) {
			URI compareId = storageNode.getIdentifer();
			if (compareId.isOpaque()) {
				return false;
			}
			if (!new EqualsBuilder().append(uri.getScheme(), compareId.getScheme()).isEquals()) {
				return false;
			}

			String comparePath = StringUtils.substringBeforeLast(compareId.getSchemeSpecificPart(), "/");
			String thisPath = StringUtils.substringBeforeLast(uri.getSchemeSpecificPart(), "/");
			if (!comparePath.equals(thisPath)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public File getLibraryRelativePath() {
		return new File(rel);
	}

	@Override
	public File getLibraryPath() {
		return new File(lib);
	}

	@Override
	public boolean exists() {
		return true;
	}

	@Override
	public void moveTo(StorageNode storageNode) throws IOException, StorageNodeStoreException {
		// Moving a node onto an equal node does nothing. Otherwise each value is copied to the
		// target and then removed here. `removeProperty` runs during the loop, so `getProperties`
		// must return a map that is not backed by the live store.
		if (equals(storageNode)) {
			return;
		}
		Set<Map.Entry<String, String>> entrySet = getProperties().entrySet();
		for (Map.Entry<String, String> entry : entrySet) {
			Tag tag = Tag.valueOf(entry.getKey());
			storageNode.setProperty(tag, entry.getValue());
			removeProperty(tag);
		}
	}

	@Override
	public void flushCache() {
		// nothing to do here.
	}

}
