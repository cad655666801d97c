/*
 * Represents a folder; `getParent` of the other node types returns one. It holds no properties:
 * reads give null or empty results, writes are ignored, and every tag reports `OK`. Equality comes
 * from the library and relative strings, so the parents of two files in one folder are equal and
 * can be deduplicated in a set.
 */
package com.talvolor.bliss.platform.storage.model;

import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.platform.storage.PropertyContainer;
import com.talvolor.bliss.platform.storage.PropertyVisitor;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodeStoreException;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.TagSupport;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class StorageNodeContainer extends IdentifiedStorageNode {

	public static final String CONTAINER_TYPE = "container";

	public StorageNodeContainer(String lib, String rel) {
		super(lib, rel);
	}

	public List<Artwork> getArtwork() throws IOException, UnsupportedPropertyRetrievalException {
		// This returns null, not an empty list.
		return null;
	}

	@Override
	public Map<String, String> getProperties() throws IOException {
		return Collections.emptyMap();
	}

	@Override
	public String getProperty(Tag key) throws IOException, UnsupportedPropertyRetrievalException {
		return null;
	}

	@Override
	public void removeProperty(Tag tag) throws IOException, StorageNodeStoreException {

	}

	public void replaceArtworkOfSameType(Artwork artwork) throws IOException, StorageNodeStoreException {

	}

	@Override
	public boolean sharesParentWith(StorageNode... nodes) {
		// This is false even for an empty argument list, whereas the inherited version gives true
		// in that case.
		return false;
	}

	@Override
	public TagSupport supports(Tag tag) throws IOException {
		return TagSupport.OK;
	}

	@Override
	public void visitEntityProperties(PropertyVisitor visitor) throws IOException {

	}

	@Override
	public StorageNode getParent() {
		// The relative path already ends with a separator, so for example "a/b/" gives "a/" and
		// "a/" gives the bare separator. The separator-only container's parent is itself again.
		return new StorageNodeContainer(this.lib, getRelativePathParent());
	}

	public void setArtwork(List<? extends Artwork> artwork) throws IOException, StorageNodeStoreException {

	}

    @Override
    public void setProperty(Tag key, String property) throws StorageNodeStoreException {
    }

	public Iterable<PropertyContainer> getPropertyContainers() {
		return Collections.emptyList();
	}

	public String getContainerType() {
		return CONTAINER_TYPE;
	}

	@Override
	public void addPropertyContainer(String propContainerType) throws IOException, StorageNodeStoreException {

	}
}
