/*
 * Declares the tag-level operations an audio file offers to the platform. Textual properties are
 * read, set and removed by platform Tag, and raw properties come back as a map. Embedded artwork
 * can be read, set as a list or replaced one image at a time. Other operations check tag support
 * and walk properties with a visitor. It also reports an in-memory size and a duration.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.platform.storage.PropertyVisitor;
import com.talvolor.bliss.platform.storage.StorageNodeStoreException;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.TagSupport;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface JaudioTaggerAudioFile {

    void addPropertyContainer(String name) throws StorageNodeStoreException, IOException;

    List<Artwork> getArtwork() throws IOException;

    String getProperty(Tag name) throws IOException, UnsupportedPropertyRetrievalException;

    Map<String, String> getProperties() throws IOException;

    void removeProperty(Tag key) throws StorageNodeStoreException, IOException;

    void visitEntityProperties(PropertyVisitor propertyVisitor) throws IOException;

    TagSupport supports(Tag key) throws IOException;

    void replaceArtworkOfSameType(org.jaudiotagger.tag.images.Artwork artworks) throws StorageNodeStoreException,
            IOException;

    void setArtwork(List<org.jaudiotagger.tag.images.Artwork> artworks) throws StorageNodeStoreException, IOException;

    void setProperty(Tag key, String value) throws StorageNodeStoreException, IOException;

    int getInMemorySize() throws IOException;

    long getDuration();

}
