package com.talvolor.bliss.platform.storage;

import java.io.IOException;
import java.util.Map;

/**
 * Holder of tag values: a storage node, or one tag (e.g. ID3v1, ID3v2.3) inside a music file.
 */
public interface PropertyContainer {

	/**
	 * Kind of container, e.g. "ID3v1" or "ID3v23".
	 */
	String getContainerType() throws IOException;

	String getProperty(Tag key) throws IOException, UnsupportedPropertyRetrievalException;

	/**
	 * Raw field ids to text values.
	 */
	Map<String, String> getProperties() throws IOException;

	void visitEntityProperties(PropertyVisitor visitor) throws IOException;

	void removeProperty(Tag tag) throws IOException, StorageNodeStoreException;

	void setProperty(Tag key, String value) throws StorageNodeStoreException, IOException;
}
