/*
 * An in-memory storage node that keeps tag values in a map and lets callers mark it as missing,
 * mark tags as unsupported, or make access fail. Values are normally strings, but cover art is
 * stored under the same map as an artwork list. Methods that change properties, cover art or
 * removals also refresh lastModified. The clone-style methods build a fresh node from lib, rel and
 * scheme and copy the properties, leaving the receiver unchanged. Most accessors start with a
 * shared guard that throws RuntimeException only when exists is false and
 * failOnAccessWhenDoesntExist is true.
 */
package com.talvolor.bliss.platform.storage.impl;

import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.platform.storage.CommonTags;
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
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

public class MutablePropertyStorageNode extends IdentifiedStorageNode {

    /**
     * Value reported by getContainerType for every node of this class.
     */
    private static final String CONTAINER_TYPE = "inmemory";

    /**
     * The library part is always File.separator, and separatorsToSystem turns the path's
     * separators into the platform's own.
     */
    public MutablePropertyStorageNode(final URI id) {
        // Opaque URIs have no path, so their scheme-specific part is used instead. The raw path
        // is not used: the path is decoded, like the scheme-specific part.
        super(File.separator, FilenameUtils.separatorsToSystem(id.isOpaque() ? id.getSchemeSpecificPart() : id.getPath()));
    }

    public MutablePropertyStorageNode(final String library, final String relative) {
        super(library, relative);
    }

    public MutablePropertyStorageNode(final String library, final String relative, final String scheme) {
        super(library, relative, scheme);
    }

    /**
     * Starts true; it trips the access guard only together with failOnAccessWhenDoesntExist.
     */
    private boolean exists = true;
    private final Map<Tag, Object> propertyMap = new HashMap<>();
    private boolean failOnAccessWhenDoesntExist = false;
    /**
     * Tags listed here make getProperty throw and make supports report ID3V1_REQUIRES_ID3V2
     * instead of OK.
     */
    private Set<Tag> unsupported = Sets.newHashSet();
    private List<PropertyContainer> propertyContainers = new ArrayList<>();
    /**
     * Set at construction; setExists, addPropertyContainer and setDuration do not change it.
     */
    private Instant lastModified = Instant.now();
    private long duration = 0;

    @Override
    public String getProperty(final Tag key) throws UnsupportedPropertyRetrievalException {
        if (!exists && failOnAccessWhenDoesntExist) {
            throw new RuntimeException("SN doesn't exist");
        }

        if (unsupported.contains(key)) {
            throw new UnsupportedPropertyRetrievalException(key + " is not supported");
        }

        // A missing key gives null. A non-string value, such as the cover art list stored by
        // setArtwork, makes this cast throw ClassCastException.
        return (String) propertyMap.get(key);
    }

    @Override
    public void setProperty(final Tag key, final String property) {
        if (!exists && failOnAccessWhenDoesntExist) {
            throw new RuntimeException("SN doesn't exist");
        }

        propertyMap.put(key, property);
        lastModified = Instant.now();
    }

    /**
     * Object overload used for non-string values and by cloneNode; a call whose static argument
     * type is String binds to the overload above instead.
     */
    public void setProperty(final Tag key, final Object property) {
        if (!exists && failOnAccessWhenDoesntExist) {
            throw new RuntimeException("SN doesn't exist");
        }

        propertyMap.put(key, property);
        lastModified = Instant.now();
    }

    /**
     * Returns a new node; the receiver's map and timestamp stay as they were.
     */
    public MutablePropertyStorageNode cloneAndSetProperty(final Tag key, final Object value) {
        final MutablePropertyStorageNode newNode = cloneNode();
        newNode.setProperty(key, value);
        return newNode;
    }

    /**
     * returns a clone which specifically hasn't this property. MutableSN.cloneAndUnsetProperty(key).readAt.getProperty(key) will
     * return NULL
     *
     * @param key tag to remove
     * @return new node without key
     */
    public MutablePropertyStorageNode cloneAndUnsetProperty(final Tag key) {
        final MutablePropertyStorageNode newNode = cloneNode();
        // Removes straight from the map, so the clone's guard is not checked and its lastModified
        // keeps its construction time.
        newNode.propertyMap.remove(key);
        return newNode;
    }

    /**
     * Only the property map is copied. The clone starts with exists true, the fail flag off, no
     * unsupported tags, no property containers and a duration of 0. It passes the guard because it
     * starts as existing.
     */
    private MutablePropertyStorageNode cloneNode() {
        final MutablePropertyStorageNode newNode = new MutablePropertyStorageNode(lib, rel, scheme);
        final Set<Map.Entry<Tag, Object>> entrySet = propertyMap.entrySet();
        for (final Map.Entry<Tag, Object> entry : entrySet) {
            newNode.setProperty(entry.getKey(), entry.getValue());
        }
        return newNode;
    }

    /**
     * The receiver still exists; only the returned copy reports exists() as false.
     */
    public MutablePropertyStorageNode doesntExist() {
        final MutablePropertyStorageNode cloneNode = this.cloneNode();
        cloneNode.setExists(false);
        return cloneNode;
    }

    public void setExists(final boolean exists) {
        this.exists = exists;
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

        final Map<String, String> stringMap = Maps.newHashMap();
        for (final Map.Entry<Tag, Object> entry : propertyMap.entrySet()) {
            // Keys become Tag.toString(). Only string and null values are included; non-string
            // values such as artwork lists are left out.
            if (entry.getValue() == null || entry.getValue() instanceof String) {
                stringMap.put(entry.getKey().toString(), (String) entry.getValue());
            }
        }
        return stringMap;
    }

    @Override
    public void visitEntityProperties(final PropertyVisitor visitor) {
        if (!exists && failOnAccessWhenDoesntExist) {
            throw new RuntimeException("SN doesn't exist");
        }

        final Set<Map.Entry<Tag, Object>> entrySet = propertyMap.entrySet();
        for (final Map.Entry<Tag, Object> entry : entrySet) {
            if (entry.getValue() instanceof String) {
                final String stringVal = (String) entry.getValue();
                // Empty strings reach the visitor as null, so a value "" is reported as null,
                // whereas getProperties keeps "".
                visitor.property(entry.getKey(), stringVal.length() > 0 ? stringVal : null);
            } else if (entry.getValue() == null) {
                visitor.property(entry.getKey(), null);
            }
        }
    }

    @Override
    public void setArtwork(final List<? extends Artwork> artwork) throws StorageNodeStoreException {
        if (!exists && failOnAccessWhenDoesntExist) {
            throw new RuntimeException("SN doesn't exist");
        }

        propertyMap.put(CommonTags.COVER_ART, artwork);
        lastModified = Instant.now();
    }

    @Override
    public List<Artwork> getArtwork() throws IOException, UnsupportedPropertyRetrievalException {
        if (!exists && failOnAccessWhenDoesntExist) {
            throw new RuntimeException("SN doesn't exist");
        }
        // Unchecked cast of whatever setArtwork stored; returns null if no artwork was set.
        return (List<Artwork>) propertyMap.get(CommonTags.COVER_ART);
    }

    @Override
    public void removeProperty(final Tag tag) throws IOException, StorageNodeStoreException {
        if (!exists && failOnAccessWhenDoesntExist) {
            throw new RuntimeException("SN doesn't exist");
        }

        propertyMap.remove(tag);
        lastModified = Instant.now();
    }

    @Override
    public TagSupport supports(final Tag tag) {
        if (!exists && failOnAccessWhenDoesntExist) {
            throw new RuntimeException("SN doesn't exist");
        }
        // Every tag not passed to doesntSupport reports OK.
        return unsupported.contains(tag) ?
                TagSupport.ID3V1_REQUIRES_ID3V2 :
                TagSupport.OK;
    }

    @Override
    public StorageNode getParent() {
        // Builds a new container object on each call, with the same library and scheme and the
        // parent of the relative path.
        return new StorageNodeContainer(lib, getRelativePathParent(), scheme);

    }

    @Override
    public Iterable<PropertyContainer> getPropertyContainers() {
        // Returns the live list, so callers see later addPropertyContainer calls.
        return propertyContainers;
    }

    @Override
    public String getContainerType() {
        return CONTAINER_TYPE;
    }

    @Override
    public void addPropertyContainer(final String propContainerType) throws IOException, StorageNodeStoreException {
        // Not guarded, so containers can be added even when the node is marked missing with the
        // fail flag on.
        propertyContainers.add(PropertyContainer.empty(propContainerType));
    }

    /**
     * Each property produces another clone, so the receiver is never changed. If onlySn has no
     * properties, the receiver itself is returned. Keys are turned back into tags with
     * Tag.valueOf, so they must be names that it accepts.
     */
    public StorageNode copyPropertiesFrom(final StorageNode onlySn) throws IOException {
        MutablePropertyStorageNode newNode = this;
        for (final Map.Entry<String, String> prop : onlySn.getProperties().entrySet()) {
            newNode = newNode.cloneAndSetProperty(Tag.valueOf(prop.getKey()), prop.getValue());
        }
        return newNode;
    }

    @Override
    public void moveTo(final StorageNode storageNode) throws IOException, StorageNodeStoreException {
        // The base move runs before the guard, so a missing node with the fail flag on still
        // reaches super.moveTo before it throws.
        super.moveTo(storageNode);

        if (!exists && failOnAccessWhenDoesntExist) {
            throw new RuntimeException("SN doesn't exist");
        }

        // A move onto an equal node leaves this node existing; otherwise it is marked missing.
        if (!storageNode.equals(this)) {
            this.setExists(false);
        }
    }

    /**
     * Unlike setFailOnAccessWhenDoesntExist, this returns a clone with the flag on and leaves the
     * receiver alone.
     */
    public MutablePropertyStorageNode failOnAccessWhenDoesntExist() {
        final MutablePropertyStorageNode newNode = this.cloneNode();
        newNode.failOnAccessWhenDoesntExist = true;
        return newNode;
    }

    public void setFailOnAccessWhenDoesntExist(final boolean failOnAccessWhenDoesntExist) {
        this.failOnAccessWhenDoesntExist = failOnAccessWhenDoesntExist;
    }

    /**
     * Changes this node in place; clones made later do not carry the unsupported set.
     */
    public void doesntSupport(final Tag tag) {
        this.unsupported.add(tag);
    }

    @Override
    public long getDuration() {
        // Stays 0 unless setDuration is called; clones do not copy it.
        return duration;
    }

    @Override
    public Instant getLastModified() throws IOException {
        return lastModified;
    }

    public void setDuration(final long duration) {
        this.duration = duration;
    }
}
