/*
 * Keeps tag values in memory, with strings or null under most tags and an artwork list under
 * `COVER_ART`. An `exists` flag, together with an opt-in `failOnAccessWhenDoesntExist` flag, makes
 * every property accessor throw `RuntimeException` when the node does not exist. Some methods
 * change this node in place, while `cloneAndSetProperty`, `doesntExist`,
 * `failOnAccessWhenDoesntExist` and `copyPropertiesFrom` work on copies. Tags registered through
 * `doesntSupport` make `getProperty` throw and change the answer from `supports`.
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
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

public class MutablePropertyStorageNode extends IdentifiedStorageNode {
	private static final String CONTAINER_TYPE = "inmemory";
	private boolean exists = true;
	private final Map<Tag, Object> propertyMap = new HashMap<Tag, Object>();
	/**
	 * This is false by default, so a node marked as not existing still answers reads and writes
	 * until the flag is set.
	 */
	private boolean failOnAccessWhenDoesntExist = false;

    private Set<Tag> unsupported = Sets.newHashSet();

    public MutablePropertyStorageNode(URI id) {
		// The library is the bare separator. The relative path is the scheme-specific part for
		// opaque URIs, otherwise the decoded path, with its separators
		// converted to the system form.
		super(File.separator, FilenameUtils.separatorsToSystem(id.isOpaque() ? id.getSchemeSpecificPart() : id.getPath()));
	}

    public MutablePropertyStorageNode(String library, String relative) {
		super(library, relative);
	}

	@Override
	public String getProperty(Tag key) throws UnsupportedPropertyRetrievalException {
		if (!exists && failOnAccessWhenDoesntExist) {
			throw new RuntimeException("SN doesn't exist");
		}

        if (unsupported.contains(key)){
            throw new UnsupportedPropertyRetrievalException(key + " is not supported");
        }

		// A tag that was never set gives null.
		return (String) propertyMap.get(key);
	}

	@Override
	public void setProperty(Tag key, String property) {
		if (!exists && failOnAccessWhenDoesntExist) {
			throw new RuntimeException("SN doesn't exist");
		}
		propertyMap.put(key, property);
	}

	/**
	 * `cloneNode` uses this overload to copy values of any type, including artwork lists. Callers
	 * with a `String` argument get the other overload.
	 */
	public void setProperty(Tag key, Object property) {
		if (!exists && failOnAccessWhenDoesntExist) {
			throw new RuntimeException("SN doesn't exist");
		}
		propertyMap.put(key, property);
	}

	/**
	 * This node is left unchanged; only the copy receives the value.
	 */
	public MutablePropertyStorageNode cloneAndSetProperty(Tag key, String value) {
		MutablePropertyStorageNode newNode = this.cloneNode();
		newNode.setProperty(key, value);
		return newNode;
	}

	/**
	 * Only the library, the relative path and the map entries are copied. The copy starts with
	 * `exists` true, the fail flag off and no unsupported tags.
	 */
	private MutablePropertyStorageNode cloneNode() {
		MutablePropertyStorageNode newNode = new MutablePropertyStorageNode(lib, rel);
		Set<Map.Entry<Tag, Object>> entrySet = propertyMap.entrySet();
		for (Map.Entry<Tag, Object> entry : entrySet) {
			newNode.setProperty(entry.getKey(), entry.getValue());
		}
		return newNode;
	}

	/**
	 * `cloneNode` resets existence to true, so the flag is set on the copy afterwards.
	 */
	public MutablePropertyStorageNode doesntExist() {
		MutablePropertyStorageNode cloneNode = cloneNode();
		cloneNode.setExists(false);
		return cloneNode;
	}

	public void setExists(boolean value) {
		this.exists = value;
	}

	@Override
	public boolean exists() {
		return exists;
	}

	@Override
	public Map<String, String> getProperties() {
		if (!exists && failOnAccessWhenDoesntExist) {
			throw new RuntimeException("SN doesn't exist");
		}
		Map<String, String> stringMap = Maps.newHashMap();
		for (Map.Entry<Tag, Object> entry : propertyMap.entrySet()) {
			// Only string and null values are included; non-string values such as artwork lists
			// are left out.
			if (entry.getValue() == null || entry.getValue() instanceof String) {
				stringMap.put(entry.getKey().toString(), (String) entry.getValue());
			}
		}

		return stringMap;
	}

	@Override
	public void visitEntityProperties(PropertyVisitor visitor) {
		if (!exists && failOnAccessWhenDoesntExist) {
			throw new RuntimeException("SN doesn't exist");
		}
		Set<Map.Entry<Tag, Object>> entrySet = propertyMap.entrySet();
		for (Map.Entry<Tag, Object> entry : entrySet) {
			if (entry.getValue() instanceof String) {
				String stringVal = (String) entry.getValue();
				// Empty strings reach the visitor as null, and values that are neither strings nor
				// null are skipped. `getProperties`, by contrast, passes empty strings through
				// unchanged.
				visitor.property(entry.getKey(), stringVal.length() > 0 ? stringVal : null);
			} else if(entry.getValue() == null){
				visitor.property(entry.getKey(), null);
			}
		}

	}

	public void replaceArtworkOfSameType(Artwork artwork) throws StorageNodeStoreException {
		if (!exists && failOnAccessWhenDoesntExist) {
			throw new RuntimeException("SN doesn't exist");
		}
		// The whole artwork list is replaced by a single-element list, whatever artwork was stored
		// before.
		setArtwork(Collections.singletonList(artwork));
	}

	public void setArtwork(List<? extends Artwork> artwork) throws StorageNodeStoreException {
		if (!exists && failOnAccessWhenDoesntExist) {
			throw new RuntimeException("SN doesn't exist");
		}
		this.propertyMap.put(CommonTags.COVER_ART, artwork);
	}

	public List<Artwork> getArtwork() throws IOException, UnsupportedPropertyRetrievalException {
		if (!exists && failOnAccessWhenDoesntExist) {
			throw new RuntimeException("SN doesn't exist");
		}
		// This gives null when no artwork has been set.
		return (List<Artwork>) this.propertyMap.get(CommonTags.COVER_ART);
	}

	@Override
	public void removeProperty(Tag tag) throws IOException, StorageNodeStoreException {
		if (!exists && failOnAccessWhenDoesntExist) {
			throw new RuntimeException("SN doesn't exist");
		}
		this.propertyMap.remove(tag);
	}

	@Override
	public TagSupport supports(Tag tag) {
		if (!exists && failOnAccessWhenDoesntExist) {
			throw new RuntimeException("SN doesn't exist");
		}
		// Tags registered through `doesntSupport` report `ID3V1_REQUIRES_ID3V2`, and every other
		// tag reports `OK`.
		return unsupported.contains(tag) ? TagSupport.ID3V1_REQUIRES_ID3V2 : TagSupport.OK;
	}

	@Override
	public StorageNode getParent() {
		return new StorageNodeContainer(lib, getRelativePathParent());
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

	public StorageNode copyPropertiesFrom(StorageNode onlySn) throws IOException {
		// Each property yields a fresh clone, so the result is a new node with `onlySn`'s values
		// overriding its own. The exception is when `onlySn` has no properties, in which case this
		// node itself is returned. Either way, the returned node loses this node's flags and
		// unsupported tags, because `cloneNode` resets them.
		MutablePropertyStorageNode newNode = this;
		for (Map.Entry<String, String> prop : onlySn.getProperties().entrySet()) {
			newNode = newNode.cloneAndSetProperty(Tag.valueOf(prop.getKey()), prop.getValue());
		}
		return newNode;
	}

	@Override
	public void moveTo(StorageNode storageNode) throws IOException, StorageNodeStoreException {
		// The superclass moves the properties first. If the destination is equal to this node, the
		// properties stay and the node keeps existing; otherwise it is then marked as not
		// existing.
		super.moveTo(storageNode);
		if (!exists && failOnAccessWhenDoesntExist) {
			throw new RuntimeException("SN doesn't exist");
		}
        if (!storageNode.equals(this)) {
			setExists(false);
		}
	}

	public StorageNode failOnAccessWhenDoesntExist() {
		// `cloneNode` resets existence, so the current value is copied across by hand before the
		// fail flag is turned on.
		MutablePropertyStorageNode newNode = this.cloneNode();
		newNode.setExists(exists);
		newNode.setFailOnAccessWhenDoesntExist(true);
		return newNode;
	}

	public void setFailOnAccessWhenDoesntExist(boolean failOnAccessWhenDoesntExist) {
		this.failOnAccessWhenDoesntExist = failOnAccessWhenDoesntExist;
	}

    public void doesntSupport(Tag tag) {
        unsupported.add(tag);
    }
}
