/*
 * A base for tags that stand for a whole file's tag. Almost every operation is delegated to a
 * format-specific child JaudioTaggerTag, which getChildTag builds from the jaudiotagger Tag
 * returned by tagSupplier. The child is held only through a SoftReference, so it is rebuilt, and
 * the tag reloaded, whenever it was never built or the garbage collector has cleared it. Read
 * failures that arrive as RuntimeCannotReadException are rethrown as IOException. The delegating
 * methods are final, so subclasses shape behaviour through getChildTag and getChildJatTag.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.bliss.platform.storage.PropertyVisitor;
import com.talvolor.bliss.platform.storage.StorageNodeStoreException;
import com.talvolor.bliss.platform.storage.TagSupport;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;
import com.talvolor.bliss.platform.storage.file.jaudiotagger.RuntimeCannotReadException;
import com.google.common.base.Supplier;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.images.Artwork;

abstract class FileLevelJaudioTaggerTag extends JaudioTaggerTag {
	
	/**
	 * Stays null until the first delegated call. As a transient field, it is also null after
	 * deserialization.
	 */
	private transient SoftReference<JaudioTaggerTag> childTag = null;

	public FileLevelJaudioTaggerTag(Supplier<Tag> tagSupplier, File file) {
		super(tagSupplier, file);
	}

	@Override
	protected Tag loadTag() throws IOException {
		try {
			return tagSupplier.get();
		} catch (RuntimeCannotReadException e) {
			throw new IOException("Failed to read file " + getIdentifer(), e);
		}
	}

	protected JaudioTaggerTag getCachedOrLoadTag() throws IOException {
		// SoftReference.get() returns null once the referent has been collected, which sends
		// control down the reload path.
		JaudioTaggerTag thisTag = childTag != null ? childTag.get() : null;
	    if (thisTag == null) {
			// Each rebuild calls tagSupplier again through loadTag before wrapping the result.
			thisTag = getChildTag(loadTag());
			childTag = new SoftReference<JaudioTaggerTag>(thisTag);
		}
		return thisTag;
	}

	protected abstract JaudioTaggerTag getChildTag(Tag fileTag);
	
	@Override
	public final String getProperty(com.talvolor.bliss.platform.storage.Tag key) throws IOException, UnsupportedPropertyRetrievalException {
		return getCachedOrLoadTag().getProperty(key);
	}
	
	@Override
	public final String getContainerType() throws IOException {
		return getCachedOrLoadTag().getContainerType();
	}

	@Override
	public final Map<String, String> getProperties() throws IOException {
		return getCachedOrLoadTag().getProperties();
	}
	
	@Override
	public final void visitEntityProperties(PropertyVisitor visitor) throws IOException {
		getCachedOrLoadTag().visitEntityProperties(visitor);
	}
	
	@Override
	final protected boolean canBeVisited(TagField field) throws IOException {
		return getCachedOrLoadTag().canBeVisited(field);
	}

	@Override
	final protected Iterator<TagField> getFields(Tag tag) throws IOException {
		return getCachedOrLoadTag().getFields(tag);
	}

	@Override
	final protected com.talvolor.bliss.platform.storage.Tag tagFor(TagField textField) throws IOException {
		return getCachedOrLoadTag().tagFor(textField);
	}
	
	@Override
	final protected DefaultTextualTagFieldMapper getTextualTagFieldMapper(TagField field) throws IOException {
		return getCachedOrLoadTag().getTextualTagFieldMapper(field);
	}

    @Override
	final protected DefaultTextualTagFieldMapper getTextualTagFieldMapper(com.talvolor.bliss.platform.storage.Tag tag) throws IOException {
		return getCachedOrLoadTag().getTextualTagFieldMapper(tag);
	}
	
	@Override
	final protected DefaultTextualTagFieldMapper doGetTextualTagFieldMapper(com.talvolor.bliss.platform.storage.Tag tag) throws IOException {
	    return getCachedOrLoadTag().doGetTextualTagFieldMapper(tag);
	}
	
	@Override
	public final void removeProperty(com.talvolor.bliss.platform.storage.Tag tag) throws IOException, StorageNodeStoreException {
		getCachedOrLoadTag().removeProperty(tag);
	}
	
	@Override
	public final TagSupport supports(com.talvolor.bliss.platform.storage.Tag tag) throws IOException {
		return getCachedOrLoadTag().supports(tag);
	}

	@Override	
    public final void replaceArtworkOfSameType(Artwork artwork) throws StorageNodeStoreException, IOException {
		getCachedOrLoadTag().replaceArtworkOfSameType(artwork);
    }
	
	@Override
	final protected CoverArtTagFieldMapper getCoverArtTagFieldMapper() throws IOException {
		return getCachedOrLoadTag().getCoverArtTagFieldMapper();
	}

	@Override	
    public final void setArtwork(List<Artwork> artwork) throws StorageNodeStoreException, IOException {
		getCachedOrLoadTag().setArtwork(artwork);
    }	

    @Override	
	public final void setProperty(com.talvolor.bliss.platform.storage.Tag tag, String property) throws StorageNodeStoreException, IOException {
    	getCachedOrLoadTag().setProperty(tag, property);
	}
	
    @Override	
    protected Tag getTagToUpdate(Tag fileTag) {
	    return getChildJatTag(fileTag);
    }
    
	protected Tag getChildJatTag(Tag fileTag) {
		return fileTag;
	}

	@Override
	public final List<com.talvolor.bliss.platform.storage.Artwork> getArtwork() throws IOException {
		return getCachedOrLoadTag().getArtwork();
	}

    /**
     * Only builds the exception; callers must throw it themselves.
     */
    protected RuntimeException unsupportedTagTtpe(Tag tag) {
        return new UnsupportedOperationException("Tag " + tag.getClass().getName() + " is not supported");
    }
    
    @Override
    public long getSize() throws IOException {
    	return getCachedOrLoadTag().getSize();
    }
}
