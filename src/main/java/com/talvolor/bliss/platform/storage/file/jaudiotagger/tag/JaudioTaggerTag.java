/*
 * Adapts a jaudiotagger tag, fetched from a supplier for one file, to the platform's
 * PropertyContainer. Property reads go through per-tag field mappers and a concurrent value cache,
 * and artwork reads go through a soft-referenced cache. The tag's size is computed once. Each
 * loadTag fetches the tag, records its size and pre-caches eight common tags, so later
 * single-property reads often skip the mappers. Writes and removals dispatch to the cover-art
 * mapper or a textual mapper, then install a fresh tag supplier and clear the caches. Subclasses
 * plug in format-specific mappers, tag names and the tag to update through protected hooks.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.PropertyContainer;
import com.talvolor.bliss.platform.storage.PropertyVisitor;
import com.talvolor.bliss.platform.storage.StorageNodeStoreException;
import com.talvolor.bliss.platform.storage.TagSupport;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;
import com.talvolor.bliss.platform.storage.file.jaudiotagger.JaudioTaggerArtworkAdapter;
import com.talvolor.bliss.platform.storage.file.jaudiotagger.JaudioTaggerId3ArtworkAdapter;
import com.talvolor.bliss.platform.storage.file.jaudiotagger.JaudioTaggerStorageNode;
import com.talvolor.bliss.platform.storage.file.jaudiotagger.RuntimeCannotReadException;
import com.talvolor.bliss.policy.coverart.lookup.common.EmbeddedCoverArtLocation;
import com.talvolor.collections.Iterables2;
import com.talvolor.lang.IntFunctions;
import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.MapMaker;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.TagTextField;
import org.jaudiotagger.tag.id3.AbstractID3Tag;
import org.jaudiotagger.tag.id3.AggregatedFrame;
import org.jaudiotagger.tag.id3.TyerTdatAggregatedFrame;

public abstract class JaudioTaggerTag implements PropertyContainer {

    private static final Logger LOG = Logger.getLogger(JaudioTaggerTag.class);
    
    static final long FILE_LOCK_PERIOD = 10000;

    protected final File file;
    
    /**
     * Replaced by invalidateCache after each successful write, so it is not final; every read and
     * write gets its tag through whichever supplier is current.
     */
    protected transient Supplier<Tag> tagSupplier; 
    
    /**
     * MapMaker maps reject null values, so only non-null results may be stored here; the map is
     * cleared whenever tag data is written or removed.
     */
    private final Map<com.talvolor.bliss.platform.storage.Tag, String> propertyCache = new MapMaker().concurrencyLevel(1).makeMap();
    /**
     * Held softly, so the garbage collector may drop the cached artwork under memory pressure;
     * getArtwork then rebuilds it. Null until first filled.
     */
    private transient SoftReference<List<Artwork>> artCache = null;
    /**
     * -1 means not yet computed; once set, cacheSize and getSize reuse it.
     */
    protected long cachedSize = -1;

    

    public JaudioTaggerTag(Supplier<Tag> tagSupplier, File file) {
        this.tagSupplier = tagSupplier;
        this.file = file;
    }

    public String getProperty(com.talvolor.bliss.platform.storage.Tag key) throws IOException,
            UnsupportedPropertyRetrievalException {
        // A cache hit avoids loading the tag at all.
        if(propertyCache.containsKey(key))return propertyCache.get(key);
        
        Tag tag = loadTag();
        // loadTag may have just pre-cached this key, which the overload checks before calling a
        // mapper.
        return getProperty(key, tag);
    }

    private String getProperty(com.talvolor.bliss.platform.storage.Tag key, org.jaudiotagger.tag.Tag tag)
            throws UnsupportedPropertyRetrievalException, IOException {
        if(propertyCache.containsKey(key))return propertyCache.get(key);
        return getValueAndCache(key, tag);
    }

    private String getValueAndCache(com.talvolor.bliss.platform.storage.Tag key, org.jaudiotagger.tag.Tag tag)
            throws UnsupportedPropertyRetrievalException, IOException {
        String property = getTextualTagFieldMapper(key).getValue(tag);
        // Neither null nor the literal text "null" is cached, so a missing value goes through the
        // mapper again on every request; the result is still returned.
        if (property != null && !"null".equals(property)){
            propertyCache.put(key, property);
        }
        return property;
    }

    /**
     * Keys are raw field ids, not platform tags. Binary fields are skipped, and when several
     * fields share an id the last one iterated wins.
     */
    public Map<String, String> getProperties() throws IOException {
        Map<String, String> properties = new HashMap<String, String>();

        Iterator<TagField> fields = loadTag().getFields();
        while (fields.hasNext()) {
            TagField tagField = fields.next();

            if (!tagField.isBinary()) {
                TagTextField textField = (TagTextField) tagField;
                properties.put(textField.getId(), textField.getContent());
            }
        }

        return properties;
    }

    protected org.jaudiotagger.tag.Tag loadTag() throws IOException {
        org.jaudiotagger.tag.Tag tag = doLoadTag();
        // Computed only on the first load; later calls return at once because cachedSize is no
        // longer -1.
        cacheSize(tag);
        // Fills the common tags so a following getProperty for any of them skips the mapper.
        cacheCommonTags(tag);
        return tag;
    }

    protected org.jaudiotagger.tag.Tag doLoadTag() throws IOException {
        try { 
            // A RuntimeCannotReadException from the supplier becomes an IOException naming the
            // file URI; other runtime exceptions pass through unchanged.
            return tagSupplier.get();
        } catch (RuntimeCannotReadException e) {
            // wrap into checked exception
            throw new IOException("Failed to read file " + getIdentifer(), e);
        }
    }
    
    /**
     * Pre-caches the values of the commonly used tags.
     * @param tag
     * @throws IOException 
     */
    private void cacheCommonTags(org.jaudiotagger.tag.Tag tag) throws IOException {
        // An unsupported tag is logged and skipped by cacheTagIfNotCached, so the remaining tags
        // are still pre-cached.
        cacheTagIfNotCached(CommonTags.ALBUM_NAME, tag);
        cacheTagIfNotCached(CommonTags.ALBUM_ARTIST, tag);
        cacheTagIfNotCached(CommonTags.ARTIST, tag);
        cacheTagIfNotCached(CommonTags.GENRE, tag);
        cacheTagIfNotCached(CommonTags.YEAR, tag);
        cacheTagIfNotCached(CommonTags.TRACK_NAME, tag);
        cacheTagIfNotCached(CommonTags.TRACK_NUMBER, tag);
        cacheTagIfNotCached(CommonTags.DISC_NUMBER, tag);        
    }

    private void cacheTagIfNotCached(com.talvolor.bliss.platform.storage.Tag tag, org.jaudiotagger.tag.Tag fileTag)
            throws IOException {
        // An existing cached value is kept rather than read again.
        if(propertyCache.containsKey(tag)) return;
        try{
            getValueAndCache(tag, fileTag);
        }catch (UnsupportedPropertyRetrievalException e) {
            LOG.info("Failed to pre-cache values because tag wasn't supported", e);
        }
        
    }

    /**
     * Only the first field that maps to a given tag is visited. Only usable values reach the
     * visitor and the cache.
     */
    public void visitEntityProperties(PropertyVisitor visitor) throws IOException {
        org.jaudiotagger.tag.Tag loadedTag = loadTag();

        // Holds each tag whose first field was processed, even when its value was unusable. For
        // example, if the first ARTIST field yields null, a second ARTIST field is still skipped.
        Set<com.talvolor.bliss.platform.storage.Tag> alreadyVisited = Sets.newHashSet();

        // Empty when the loaded tag is null, so a file without a tag visits nothing.
        Iterator<TagField> fields = this.getFields(loadedTag);
        while (fields.hasNext()) {
            TagField field = fields.next();
            
            if (canBeVisited(field)) {
                TagTextField textField = (TagTextField) field;
                
                DefaultTextualTagFieldMapper tagFieldMapper = getTextualTagFieldMapper(field);
                if(tagFieldMapper == null ){
                    tagFieldMapper = new GenericTextualTagFieldMapper(knownTagOrGeneric(textField));
                }
                // Duplicates are judged by the mapper's platform tag, not by the field id.
                com.talvolor.bliss.platform.storage.Tag tag = tagFieldMapper.getTag();
                
                if(alreadyVisited.contains(tag)) {
                    continue;
                }
                
                String value = tagFieldMapper.getValue(textField);
                
                alreadyVisited.add(tag);
                // Same exclusion as getValueAndCache, so visiting and direct reads cache the same
                // values.
                if (value != null && !"null".equals(value)){
                    visitor.property(tag, value);
                    propertyCache.put(tag, value);
                }
                
            } else {
                LOG.debug("Ignoring field: " + field);
            }
        }
    }

    /**
     * Aggregated TYER/TDAT frames are accepted without the binary or size checks; any other field
     * must be a non-binary TagTextField whose raw content passes the size check.
     */
    protected boolean canBeVisited(TagField field) throws IOException {
        // dont allow huge values to be visited
        return (field instanceof TyerTdatAggregatedFrame) ||
                (!field.isBinary() && field instanceof TagTextField && canBeVisitedGivenSize(field));
    }
    
    private boolean canBeVisitedGivenSize(TagField field) {
        try {
            // The limit is 64 * 1024 = 65536 bytes: exactly 65536 passes, 65537 is refused.
            if(field.getRawContent().length > (64 * 1024)){ //64k is the max size allowed to be visited
                return false;
            } 
        } catch (UnsupportedEncodingException e) {
            LOG.warn("The encoding of the tag field " + field.getId() + " in " + 
                    file.getAbsolutePath() + " was not supported, so won't allow to be visited");
            // An encoding failure counts as not visitable, so visiting moves on to the next field.
            return false;
        } 
        return true;
    }

    protected Iterator<TagField> getFields(org.jaudiotagger.tag.Tag loadedTag) throws IOException {
        return loadedTag == null? java.util.Collections.<TagField>emptyIterator() : loadedTag.getFields();
    }
    
    /**
     * Hook for subclasses that map field ids to platform tags; returning null makes
     * knownTagOrGeneric fall back to Tag.valueOf of the raw id.
     */
    protected com.talvolor.bliss.platform.storage.Tag tagFor(TagField textField) throws IOException {
        return com.talvolor.bliss.platform.storage.Tag.valueOf(textField.getId());
    }

    protected DefaultTextualTagFieldMapper getTextualTagFieldMapper(TagField field) throws IOException {
        return getTextualTagFieldMapper(knownTagOrGeneric(field));
    }

    /**
     * Never returns null: when the hook has no mapper for the tag, a GenericTextualTagFieldMapper
     * for that tag is built.
     */
    protected DefaultTextualTagFieldMapper getTextualTagFieldMapper(com.talvolor.bliss.platform.storage.Tag tag) throws IOException {
        DefaultTextualTagFieldMapper tagFieldMapper = doGetTextualTagFieldMapper(tag);
        return tagFieldMapper != null ? tagFieldMapper : new GenericTextualTagFieldMapper(tag);
    }

    /**
     * Hook for format-specific mappers; this class supplies none, so every tag gets the generic
     * mapper unless a subclass overrides it.
     */
    protected DefaultTextualTagFieldMapper doGetTextualTagFieldMapper(com.talvolor.bliss.platform.storage.Tag tag) throws IOException {
        return null;
    }

    private com.talvolor.bliss.platform.storage.Tag knownTagOrGeneric(TagField field) throws IOException {
        com.talvolor.bliss.platform.storage.Tag tagFor = tagFor(field);
        com.talvolor.bliss.platform.storage.Tag tag = tagFor != null ? tagFor : com.talvolor.bliss.platform.storage.Tag.valueOf(field.getId());
        return tag;
    }
    
    
    private String filePath() {
        return file.getPath();
    }

    /**
     * Runs after successful writes: swaps in a new supplier for the same file so the next load
     * goes through it, then clears the value caches.
     */
    private void invalidateCache() {
        this.tagSupplier = JaudioTaggerStorageNode.createTagSupplier(file);
        invalidateTagCache();
    }

    /**
     * Clears property values and artwork; cachedSize is left as it is.
     */
    private void invalidateTagCache() {
        if(propertyCache != null){
            propertyCache.clear();
        }
        // artCache stays null until getArtwork first fills it.
        if(artCache != null) {
            if(LOG.isDebugEnabled()){
                LOG.debug("Clearing art cache for " + toString());
            }
            artCache.clear();
        }
    }

    /**
     * Cover art goes to the cover-art mapper, every other tag to its textual mapper. If the mapper
     * throws, the supplier and caches are left unchanged.
     */
    public void removeProperty(com.talvolor.bliss.platform.storage.Tag tag) throws IOException, StorageNodeStoreException {
        org.jaudiotagger.tag.Tag fileTag = (org.jaudiotagger.tag.Tag) tagSupplier.get();
        if (tag.equals(CommonTags.COVER_ART)) {
            getCoverArtTagFieldMapper().remove(fileTag);
        } else {
            getTextualTagFieldMapper(tag).remove(fileTag);
        }
        invalidateCache();
    }

    public TagSupport supports(com.talvolor.bliss.platform.storage.Tag tag) throws IOException {
        if (tag.equals(CommonTags.COVER_ART)) {
            return getCoverArtTagFieldMapper().isSupported();
        } else {
            return getTextualTagFieldMapper(tag).isSupported();
        }
    }

    public void replaceArtworkOfSameType(org.jaudiotagger.tag.images.Artwork artwork) 
            throws StorageNodeStoreException , IOException  {

        // On success both invalidateCache and the finally block clear the caches. On
        // FieldDataInvalidException only the caches are cleared, the old supplier stays, and the
        // error is rethrown with the file path.
        try {
            org.jaudiotagger.tag.Tag fileTag = tagSupplier.get();
            getCoverArtTagFieldMapper().replace(fileTag, artwork);
            invalidateCache();
        } catch (FieldDataInvalidException e) {
            throw new StorageNodeStoreException(filePath() + ": Invalid data to store in tag " + CommonTags.COVER_ART, e);
        } finally {
            invalidateTagCache();
        }
    }

    protected CoverArtTagFieldMapper getCoverArtTagFieldMapper() throws IOException {
        return CoverArtTagFieldMapper.INSTANCE;
    }

    public void setArtwork(List<org.jaudiotagger.tag.images.Artwork> artworks) throws StorageNodeStoreException , IOException {
        // Fetched outside the try, so a failure reading the tag is neither wrapped nor followed by
        // cache clearing.
        org.jaudiotagger.tag.Tag fileTag = tagSupplier.get();
        try {
            getCoverArtTagFieldMapper().set(fileTag, artworks);
            invalidateCache();
        } catch (FieldDataInvalidException e) {
            throw new StorageNodeStoreException(filePath() + ": Invalid data to store in tag " + CommonTags.COVER_ART, e);
        } finally {
            invalidateTagCache();
        }
    }

    public void setProperty(com.talvolor.bliss.platform.storage.Tag tag, String value) throws StorageNodeStoreException, IOException {
        try {
            org.jaudiotagger.tag.Tag fileTag = tagSupplier.get();
            getTextualTagFieldMapper(tag).set(getTagToUpdate(fileTag), value);
            invalidateCache();
        } catch (FieldDataInvalidException e) {
            throw new StorageNodeStoreException(filePath() + ": Invalid data to store in tag " + tag, e);
        } catch (IOException e) {
            throw new StorageNodeStoreException(filePath() + ": Couldn't read file when storing tag " + tag, e);
        }finally {
            invalidateTagCache();
        }
    }

    /**
     * Hook letting a subclass direct writes to a different tag than the one read; here the read
     * tag itself is updated.
     */
    protected org.jaudiotagger.tag.Tag getTagToUpdate(org.jaudiotagger.tag.Tag fileTag) {
        return fileTag;
    }

    public List<Artwork> getArtwork() throws IOException {
        
        // A cleared soft reference and a never-filled cache both read as null, which forces a
        // rebuild.
        List<Artwork> cacheHit = artCache != null ? artCache.get() : null;
        if(cacheHit != null){
            if(LOG.isDebugEnabled()){
                LOG.debug("Returning cached " + cacheHit +" in " +  toString());
            }
            // The cached list is immutable, so callers cannot alter it through the returned list.
            return ImmutableList.copyOf(cacheHit);
        }
        
        final org.jaudiotagger.tag.Tag tag = loadTag();

        List<org.jaudiotagger.tag.images.Artwork> artwork = getCoverArtTagFieldMapper().getValue(tag);

        // Lists.transform is lazy; copying into an ArrayList applies createArtwork once per
        // element, so the cached and returned lists hold the same adapters.
        ArrayList<Artwork> transformedArtwork = Lists.newArrayList(Lists.transform(artwork,
                new Function<org.jaudiotagger.tag.images.Artwork, Artwork>() {

                    @Override
                    public Artwork apply(org.jaudiotagger.tag.images.Artwork arg0) {
                        return createArtwork(tag, arg0);
                    }

                }));
        // The cache keeps an immutable copy while the caller gets the mutable ArrayList, so
        // changes by the caller don't reach the cache.
        final ImmutableList<Artwork> toCache = ImmutableList.copyOf(transformedArtwork);
        artCache = new SoftReference<List<Artwork>>(toCache);
        if(LOG.isDebugEnabled()){
            LOG.debug("Cached " + toCache +" in " +  toString());
        }
        return transformedArtwork;
    }
    
    /**
     * With a null tag the ID3 check fails, so this overload yields a JaudioTaggerArtworkAdapter,
     * or null for null artwork.
     */
    protected Artwork createArtwork(org.jaudiotagger.tag.images.Artwork artwork) {
        return createArtwork(null, artwork);
    }

    private Artwork createArtwork(org.jaudiotagger.tag.Tag tag, org.jaudiotagger.tag.images.Artwork arg0) {
        if(arg0 == null) return null;
        // ID3 tags get the ID3-specific adapter; both kinds carry the embedded-art URI derived
        // from this file's URI.
        return tag instanceof AbstractID3Tag ? 
                new JaudioTaggerId3ArtworkAdapter(arg0, EmbeddedCoverArtLocation.embeddedArtUriForMusicFileUri(getIdentifer()))
                : new JaudioTaggerArtworkAdapter(arg0, EmbeddedCoverArtLocation.embeddedArtUriForMusicFileUri(getIdentifer()));
       
    }
    
    
    protected URI getIdentifer() {
        return file.toURI();
    }


    /**
     * loadTag already calls cacheSize, so the explicit call after it returns at once; the size is
     * computed at most once per instance.
     */
    public long getSize() throws IOException {
        if(cachedSize != -1) return cachedSize;
        cacheSize(this.loadTag());
        return cachedSize;
    }
    
    private void cacheSize(org.jaudiotagger.tag.Tag loadTag) {
        if(cachedSize != -1) return;
        // The size is measured on the tag from tagSupplier, not on the loadTag argument.
        org.jaudiotagger.tag.Tag tag = (org.jaudiotagger.tag.Tag) tagSupplier.get();
        // No tag means no fields, so the size is 0.
        if(tag == null) { cachedSize = 0; return; }
        
        try {
            
            // Sums raw content bytes, recursing into each member of an AggregatedFrame; e.g. an
            // aggregated frame whose two members have 4 and 5 raw bytes counts as 9.
            class TagFieldSize implements Function<TagField, Integer> {
                @SuppressWarnings("unchecked")
                @Override public Integer apply(TagField tagField) {
                    if(tagField instanceof AggregatedFrame) {
                        AggregatedFrame aFrame = (AggregatedFrame) tagField;
                        return Iterables2.reduce(Iterables.transform(ImmutableList.copyOf(aFrame.getFrames()),new TagFieldSize()), 0, IntFunctions.SUM);
                    } else {
                        try {
                            return tagField.getRawContent().length;
                        } catch (UnsupportedEncodingException e) {
                            // Rethrown unchecked; it is not an UnsupportedOperationException, so
                            // it escapes cacheSize instead of reaching the estimate below.
                            throw Throwables.propagate(e);
                        }
                    }
                }
            }
            
            
            cachedSize = Iterables2.reduce(Iterables.transform(ImmutableList.copyOf(tag.getFields()), new TagFieldSize()), 0, IntFunctions.SUM);
        } catch(UnsupportedOperationException e) {
                
            // Used when measuring the fields throws UnsupportedOperationException. For example,
            // two images of 1000 and 500 bytes in a tag of 8 fields give 1500 + 8 * 20 = 1660.
            Function<org.jaudiotagger.tag.images.Artwork, Integer> ARTWORK_LENGTH = new Function<org.jaudiotagger.tag.images.Artwork, Integer>() {
                @Override public Integer apply(org.jaudiotagger.tag.images.Artwork arg0) {
                    return arg0.getBinaryData().length;
                }
            };
            
            /* 
             * if the fields can't be measured, estimate the size of the tag
             * from the artwork data plus 20 bytes for each field
             */
            cachedSize = Iterables2.reduce(Iterables.transform(ImmutableList.copyOf(tag.getArtworkList()), ARTWORK_LENGTH), 0, IntFunctions.SUM) + (20 * tag.getFieldCount());
        }
    } 

}
