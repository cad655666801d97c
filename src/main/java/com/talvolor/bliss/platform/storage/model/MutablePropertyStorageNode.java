/*
 * Keeps an in-memory StorageNode whose tag values live in one HashMap, letting callers assemble
 * nodes with chosen properties, existence and unsupported tags. Most methods that read or change
 * properties first check the exists and failOnAccessWhenDoesntExist flags, and throw a
 * RuntimeException only when the node is missing and the fail flag is on. The builder methods
 * cloneAndSetProperty, cloneAndUnsetProperty, doesntExist, failOnAccessWhenDoesntExist and
 * copyPropertiesFrom return new nodes with the same library, relative path, scheme and property
 * entries, leaving the original untouched. The setter methods and doesntSupport change the node in
 * place. String values and artwork lists share the map, but only strings and nulls are exposed
 * through getProperties and the visitor.
 */
package com.talvolor.bliss.platform.storage.model;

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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

public class MutablePropertyStorageNode extends IdentifiedStorageNode {

    private final static String CONTAINER_TYPE = "inmemory";
    private boolean exists = true;
    private final Map<Tag, Object> propertyMap = new HashMap<Tag, Object>();
    private boolean failOnAccessWhenDoesntExist = false;
    private Set<Tag> unsupported = Sets.newHashSet();
    private final String scheme;
    private long duration = 0;

    public MutablePropertyStorageNode(URI id) {
        // The library becomes the root separator and the whole path becomes the relative part. The
        // decoded path is used, so "file:/music/a%20b.mp3" gives "/music/a b.mp3" on
        // Unix.
        super(File.separator, FilenameUtils.separatorsToSystem(id.isOpaque() ? id.getSchemeSpecificPart() : id.getPath()));
        // The URI's own scheme is not kept; a node built from any URI reports "file" and so is
        // identified through File.toURI.
        this.scheme = "file";
    }

    public MutablePropertyStorageNode(String library, String relative) {
        this(library, relative, "file");
    }

    public MutablePropertyStorageNode(String library, String relative, String scheme) {
        super(library, relative);
        this.scheme = scheme;
    }

    @Override
    protected String getScheme() {
        return scheme;
    }

    @Override
    public String getProperty(Tag key) throws UnsupportedPropertyRetrievalException {
        // The guard needs both flags: a node marked as not existing but without the fail flag
        // still serves its properties normally.
        if (!exists && failOnAccessWhenDoesntExist) {
            throw new RuntimeException("SN doesn't exist");
        }
        
        // Tags registered through doesntSupport throw here even when a value is stored for them;
        // an absent tag simply returns null.
        if (unsupported.contains(key)) {
            throw new UnsupportedPropertyRetrievalException(key + " is not supported");
        }
        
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
     * This overload lets cloneNode and setArtwork-style callers store non-string values, such as
     * artwork lists, without conversion.
     */
    public void setProperty(Tag key, Object property) {
        if (!exists && failOnAccessWhenDoesntExist) {
            throw new RuntimeException("SN doesn't exist");
        }
        
        propertyMap.put(key, property);
    }

    /**
     * The receiver is unchanged; only the copy gets the new value, and the copy starts with
     * default flags.
     */
    public MutablePropertyStorageNode cloneAndSetProperty(Tag key, String value) {
        MutablePropertyStorageNode newNode = cloneNode();
        newNode.setProperty(key, value);
        return newNode;
    }

    public MutablePropertyStorageNode cloneAndUnsetProperty(Tag key) {
        MutablePropertyStorageNode newNode = cloneNode();
        newNode.propertyMap.remove(key);
        return newNode;
    }

    /**
     * Property values are put into the copy as the same object references, not deep copies. The
     * exists and fail flags, the unsupported set and the duration are not copied, so the copy
     * exists, never fails on access, supports every tag and has duration 0.
     */
    private MutablePropertyStorageNode cloneNode() {
        MutablePropertyStorageNode newNode = new MutablePropertyStorageNode(lib, rel, scheme);

        Set<Map.Entry<Tag, Object>> entrySet = propertyMap.entrySet();

        for (Map.Entry<Tag, Object> entry : entrySet) {
            newNode.setProperty(entry.getKey(), entry.getValue());
        }

        return newNode;
    }

    /**
     * Because cloning resets the flags, calling doesntExist() after failOnAccessWhenDoesntExist()
     * drops the fail flag.
     */
    public MutablePropertyStorageNode doesntExist() {
        MutablePropertyStorageNode cloneNode = cloneNode();
        cloneNode.setExists(false);
        return cloneNode;
    }

    /**
     * Unlike doesntExist, this changes the flag on this node itself.
     */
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
            Object value = entry.getValue();
            if (value == null || value instanceof String) {
                // The key is Tag.toString(), which the parent's moveTo and copyPropertiesFrom turn
                // back into a Tag with Tag.valueOf.
                stringMap.put(entry.getKey().toString(), (String) value);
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
                // Empty strings reach the visitor as null, so "" and an unset-to-null value look
                // the same to it; non-string values are skipped.
                visitor.property(entry.getKey(), stringVal.length() > 0 ? stringVal : null);
            } else if (entry.getValue() == null) {
                visitor.property(entry.getKey(), null);
            }
        }
    }

    public void replaceArtworkOfSameType(Artwork artwork)
            throws StorageNodeStoreException {
        if (!exists && failOnAccessWhenDoesntExist) {
            throw new RuntimeException("SN doesn't exist");
        }
        
        // The whole COVER_ART entry is replaced by a one-element list, whatever artwork was stored
        // before.
        setArtwork(Collections.singletonList(artwork));
    }

    public void setArtwork(List<? extends Artwork> artwork)
            throws StorageNodeStoreException {
        if (!exists && failOnAccessWhenDoesntExist) {
            throw new RuntimeException("SN doesn't exist");
        }
        
        // Artwork shares the property map under COVER_ART, so it is copied by cloning but hidden
        // from getProperties and visitEntityProperties.
        propertyMap.put(CommonTags.COVER_ART, artwork);
    }

    @SuppressWarnings("unchecked")
    public List<Artwork> getArtwork() throws IOException,
            UnsupportedPropertyRetrievalException {
        if (!exists && failOnAccessWhenDoesntExist) {
            throw new RuntimeException("SN doesn't exist");
        }
        // Returns null when no artwork was set, and the stored list itself otherwise.
        return (List<Artwork>) propertyMap.get(CommonTags.COVER_ART);
    }

    @Override
    public void removeProperty(Tag tag) throws IOException,
            StorageNodeStoreException {
        if (!exists && failOnAccessWhenDoesntExist) {
            throw new RuntimeException("SN doesn't exist");
        }
        
        propertyMap.remove(tag);
    }

    @Override
    public TagSupport supports(Tag tag) {
        if (!exists && failOnAccessWhenDoesntExist) {
            throw new RuntimeException("SN doesn't exist");
        }
        
        // Support is decided only by the unsupported set; every other tag reports OK.
        return unsupported.contains(tag) ? TagSupport.ID3V1_REQUIRES_ID3V2 : TagSupport.OK;
    }

    @Override
    public StorageNode getParent() {
        // The parent keeps the library and takes the relative path's parent with a trailing
        // separator, so "music/a.mp3" gives "music/" and a bare "a.mp3" gives the root separator.
        return new StorageNodeContainer(this.lib, getRelativePathParent());
    }

    public Iterable<PropertyContainer> getPropertyContainers() {
        // Always empty, matching addPropertyContainer, which records nothing.
        return Collections.emptyList();
    }

    public String getContainerType() {
        return CONTAINER_TYPE;
    }

    @Override
    public void addPropertyContainer(String propContainerType)
            throws IOException, StorageNodeStoreException {

    }

    /**
     * Each source property yields a fresh clone, so the source's values override this node's and
     * properties only this node has are kept. When the source has no properties, this node itself
     * is returned, not a copy.
     */
    public StorageNode copyPropertiesFrom(StorageNode onlySn) throws IOException {
        MutablePropertyStorageNode newNode = this;
        for (Map.Entry<String, String> prop : onlySn.getProperties().entrySet()) {
            newNode = newNode.cloneAndSetProperty(Tag.valueOf(prop.getKey()), prop.getValue());
        }
        
        return newNode;
    }

    @Override
    public void moveTo(StorageNode storageNode) throws IOException, StorageNodeStoreException {
        // If the target differs, the parent's getProperties call already throws for a missing node
        // with the fail flag; if the target equals this node, the parent returns early and the
        // check below is what throws.
        super.moveTo(storageNode);

        if (!exists && failOnAccessWhenDoesntExist) {
            throw new RuntimeException("SN doesn't exist");
        }
        
        // Only a move to a different node marks this one as gone. Its string properties have by
        // then been moved off through removeProperty, while artwork, not being a string, stays
        // here.
        if (!storageNode.equals(this)) {
          setExists(false);   
        }

    }
    
    /**
     * Unlike doesntExist, the current exists value is carried into the copy; the unsupported set
     * and duration still reset.
     */
    public StorageNode failOnAccessWhenDoesntExist() {
        MutablePropertyStorageNode newNode = cloneNode();
        newNode.setExists(exists);
        newNode.failOnAccessWhenDoesntExist = true;
        return newNode;
    }

    public void setFailOnAccessWhenDoesntExist(boolean failOnAccessWhenDoesntExist) {
        this.failOnAccessWhenDoesntExist = failOnAccessWhenDoesntExist;
    }

    /**
     * The set ignores duplicates; once added, a tag makes getProperty throw and supports report
     * ID3V1_REQUIRES_ID3V2.
     */
    public void doesntSupport(Tag tag) {
        unsupported.add(tag);
    }

    @Override
    public long getDuration() {
        // Defaults to 0 like the parent, and clones always start again at 0.
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

}
