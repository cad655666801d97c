/*
 * Presents one audio file as a storage node whose tag reads and writes all go through a
 * JaudioTaggerAudioFile held in a shared LoadingCache keyed by File. Each operation fetches the
 * cached entry through one helper that turns cache load failures into IOException. Artwork going
 * into the file is converted from the platform type into JAudioTagger StandardArtwork first.
 * flushCache drops the entry so the next access reads the file again. On serialisation the node is
 * swapped for a proxy that holds only its two paths, and a new node is built from them on reading.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger;

import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.platform.storage.PropertyContainer;
import com.talvolor.bliss.platform.storage.PropertyVisitor;
import com.talvolor.bliss.platform.storage.StorageNodeStoreException;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.TagSupport;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;
import com.talvolor.bliss.platform.storage.file.jaudiotagger.tag.AudioFileCache;
import com.talvolor.bliss.platform.storage.file.jaudiotagger.tag.Id3v1JaudioTaggerTag;
import com.talvolor.bliss.platform.storage.file.jaudiotagger.tag.Id3v22JaudioTaggerTag;
import com.talvolor.bliss.platform.storage.file.jaudiotagger.tag.Id3v23JaudioTaggerTag;
import com.talvolor.bliss.platform.storage.file.jaudiotagger.tag.Id3v24JaudioTaggerTag;
import com.talvolor.bliss.platform.storage.file.jaudiotagger.tag.JaudioTaggerAudioFile;
import com.talvolor.bliss.platform.storage.file.util.FileStorageNode;
import com.talvolor.lang.RuntimeIOException;
import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.id3.AbstractID3v2Tag;
import org.jaudiotagger.tag.id3.ID3v22Tag;
import org.jaudiotagger.tag.id3.ID3v23Tag;
import org.jaudiotagger.tag.id3.ID3v24Tag;
import org.jaudiotagger.tag.images.StandardArtwork;

/**
 * StorageNode interface implemented in terms of JAudioTagger
 */
public class JaudioTaggerStorageNode extends FileStorageNode implements Serializable { 

	/**
	 * Reads the file through JaudioTaggerIO and rethrows every checked exception as an unchecked
	 * one, since Supplier.get cannot declare them; the original is passed as the cause.
	 */
	public static class AudioFileSupplier implements Supplier<AudioFile> {

		private final File file;
		
		public AudioFileSupplier(File file) {
			this.file = file;
		}
		
		@Override
		public AudioFile get() {
			
			if (LOG.isDebugEnabled()) {
				LOG.debug("Reading: " + file.getAbsolutePath());
			}
			
			try {
				return JaudioTaggerIO.readAudioFile(file);
			} catch (FileNotFoundException e) {
				throw new RuntimeIOException("Exception when reading " + file.getAbsolutePath(), e);
			} catch (IOException e) {
				throw new RuntimeIOException("Exception when reading " + file.getAbsolutePath(), e);
			} catch (CannotReadException e) {
				throw new RuntimeCannotReadException("Exception when reading " + file.getAbsolutePath(), e);
			} catch (TagException e) {
				throw new RuntimeTagException("Exception when reading " + file.getAbsolutePath(), e);
			} catch (ReadOnlyFileException e) {
				throw new RuntimeReadOnlyFileException("Exception when reading " + file.getAbsolutePath(), e);
			} catch (InvalidAudioFrameException e) {
				throw new RuntimeInvalidAudioFrameException("Exception when reading " + file.getAbsolutePath(), e);
			}
		}		
	}
		
	/**
	 * Returns the file's existing tag, otherwise asks JAudioTagger to create and set a default
	 * one; if that is still null it only logs a warning and returns null.
	 */
	public static class TagFromAudioFileSupplier implements Supplier<org.jaudiotagger.tag.Tag> {

		private final AudioFile file;
		
		public TagFromAudioFileSupplier(AudioFile file) {
			this.file = file;
		}

		public org.jaudiotagger.tag.Tag get() {
			org.jaudiotagger.tag.Tag tag = file.getTag();
			if (tag == null) {
				tag = file.getTagOrCreateAndSetDefault();
			}
			if (tag == null) {
				LOG.warn("Tag returned after loading from " + file + " is null");
			}
			return tag;

		}
	}
	
	/**
	 * Chains the two suppliers above, so each get reads the file afresh; caching of the result is
	 * added by createTagSupplier.
	 */
	public static class TagFromFileSupplier implements Supplier<org.jaudiotagger.tag.Tag> {

		private final File file;
		
		public TagFromFileSupplier(File file) {
			this.file = file;
		}
		
		@Override
		public org.jaudiotagger.tag.Tag get() {
			AudioFile af = new AudioFileSupplier(file).get();
			return new TagFromAudioFileSupplier(af).get();
		}		
	}

	private static final Logger LOG = Logger.getLogger(JaudioTaggerStorageNode.class);	
	
	public JaudioTaggerStorageNode(File libraryPath, File libraryRelativePath) {
		super(libraryPath, libraryRelativePath);
	}

	public JaudioTaggerStorageNode(File absolutePath) {
		super(absolutePath);
	}
	
	/**
	 * Serialises only the library path and relative path, so no cached tag or audio file state
	 * travels with the node.
	 */
	private Object writeReplace() throws ObjectStreamException {
		return new JaudioTaggerStorageNodeSerialisationProxy(getLibraryPath(), getLibraryRelativePath());
	}
	
	private static final  class JaudioTaggerStorageNodeSerialisationProxy implements Serializable {
		
		private final File library;
		private final File relative;

		public JaudioTaggerStorageNodeSerialisationProxy(File library, File relative) {
			this.library = library;
			this.relative = relative;
		}
		
		/**
		 * Rebuilds the node through the two-path constructor on deserialisation.
		 */
		private Object readResolve() throws ObjectStreamException {
			return new JaudioTaggerStorageNode(library, relative);
		}
		
	};
	
	
	@Override
	public synchronized String getProperty(Tag key) throws IOException, UnsupportedPropertyRetrievalException {
		// Checking existence first makes a missing file fail with FileNotFoundException rather
		// than as a cache load failure.
		if (!exists()) {
			throw new FileNotFoundException("File not found: " + getFile().getAbsolutePath());
		}
		Supplier<org.jaudiotagger.tag.Tag> tagSupplier = tagSupplier();

		return getAudioFileRethrowAsIoException(tagSupplier).getProperty(key);
	}		

	@Override
	public void removeProperty(Tag tag) throws StorageNodeStoreException, IOException {		
		getAudioFileRethrowAsIoException(tagSupplier()).removeProperty(tag);
	}	

	/**
	 * Bypasses the shared cache and reads the tag from disk on each call.
	 */
	private synchronized org.jaudiotagger.tag.Tag loadTag() throws IOException {
		return JaudioTaggerIO.loadTag(getFile());
	}

	public synchronized Map<String, String> getProperties() throws IOException {		
		return getAudioFileRethrowAsIoException(tagSupplier()).getProperties();
	}
	
	
	public void visitEntityProperties(PropertyVisitor visitor) throws IOException {		
		getAudioFileRethrowAsIoException(tagSupplier()).visitEntityProperties(visitor);			
	}

	public void addPropertyContainer(String propContainerType) throws IOException, StorageNodeStoreException {
		getAudioFileRethrowAsIoException(tagSupplier()).addPropertyContainer(propContainerType);
	}

	protected Supplier<org.jaudiotagger.tag.Tag> tagSupplier() {
		return createTagSupplier(getFile());
	}
	
	/**
	 * The memoised supplier reads the file on its first get and returns that same tag afterwards;
	 * every call here makes a new supplier with its own memo.
	 */
	public static Supplier<org.jaudiotagger.tag.Tag> createTagSupplier(File file) {
		return Suppliers.memoize(new TagFromFileSupplier(file));
	}
	
	
	/**
	 * Loads through the shared cache. Guava load failures become IOException;
	 * UncheckedExecutionException is caught before the general RuntimeException branch so it takes
	 * that path. Any other runtime exception is unwrapped when its cause is an IOException and
	 * otherwise propagates unchanged.
	 */
	private JaudioTaggerAudioFile getAudioFileRethrowAsIoException(Supplier<org.jaudiotagger.tag.Tag> loader) throws IOException {
		
		try {
			return getFileCache().get(getFile());
		} catch (ExecutionException e) {
			throw new IOException("Failed to load tag for " + getFile().getAbsolutePath(), e);
		} catch (UncheckedExecutionException e) {
			throw new IOException("Failed to load tag for " + getFile().getAbsolutePath(), e);
		} catch (RuntimeException rte) {
			if (rte.getCause() instanceof IOException) {
				throw (IOException)rte.getCause();
			}
			throw rte;			
		}
	}
	
	/**
	 * One cache is shared by all nodes, so two nodes for the same File see the same
	 * JaudioTaggerAudioFile.
	 */
	private LoadingCache<File, JaudioTaggerAudioFile> getFileCache() {
		return AudioFileCache.getCache();
	}


	@Override
	public TagSupport supports(Tag tag) throws IOException {		
		return getAudioFileRethrowAsIoException(tagSupplier()).supports(tag);
	}

	public void replaceArtworkOfSameType(Artwork artwork) throws IOException, StorageNodeStoreException {						
		getAudioFileRethrowAsIoException(tagSupplier()).replaceArtworkOfSameType(createJaudioTaggerArtwork(artwork));
	}


	@Override
	public void setArtwork(List<? extends Artwork> artwork) throws IOException, StorageNodeStoreException {
		getAudioFileRethrowAsIoException(tagSupplier()).setArtwork(createJaudioTaggerArtwork(artwork));
	}

	public void setProperty(Tag tag, String property) throws StorageNodeStoreException {
		// The method signature allows only StorageNodeStoreException, so an IOException from
		// loading is wrapped in it.
		try {
			getAudioFileRethrowAsIoException(tagSupplier()).setProperty(tag, property);
		} catch (IOException e) {
			throw new StorageNodeStoreException("Couldn't create tag for " + getFile().getAbsolutePath(), e);
		}
	}

	@Override
	public List<Artwork> getArtwork() throws IOException, UnsupportedPropertyRetrievalException {
		return getAudioFileRethrowAsIoException(tagSupplier()).getArtwork();
	}

	/**
	 * Lists.transform gives a lazy view; copying it with newArrayList runs every conversion now,
	 * once, with any IOException surfacing here wrapped in RuntimeException.
	 */
	private List<org.jaudiotagger.tag.images.Artwork> createJaudioTaggerArtwork(List<? extends Artwork> artwork) throws IOException {
		return Lists.newArrayList(Lists.transform(artwork, new Function<Artwork, org.jaudiotagger.tag.images.Artwork>() {

			public org.jaudiotagger.tag.images.Artwork apply(Artwork item) {
				try {
					return createJaudioTaggerArtwork(item);
				} catch (IOException e) {
					throw new RuntimeException("Couldn't create JAT artwork", e);
				}

			}
		}));
	}

	private org.jaudiotagger.tag.images.Artwork createJaudioTaggerArtwork(Artwork artwork) throws IOException {
		// Overrides setImageFromData so that it reports success without doing its default work;
		// width and height are set explicitly below instead.
		StandardArtwork jaudioArtwork = new StandardArtwork() {
			public boolean setImageFromData() {
				return true;
			}
		};
		InputStream openInputStream = null;
		try {
			openInputStream = artwork.openInputStream();
			// A null stream is allowed: the artwork is written with null binary data after a
			// warning.
			if (openInputStream == null) {
				LOG.warn("Attempting to read null " + InputStream.class.getSimpleName() + " from " + artwork.getSource() + ". Will write null artwork");
			}
			jaudioArtwork.setBinaryData(openInputStream == null ? null : IOUtils.toByteArray(openInputStream));
			// Dimensions are copied from the cover art location only when bytes were read and the
			// artwork is not linked.
			if (openInputStream != null && !artwork.isLinked()) {
				jaudioArtwork.setWidth(artwork.getCoverArtLocation().getWidth());
				jaudioArtwork.setHeight(artwork.getCoverArtLocation().getHeight());
			}
		} finally {
			// Closes the stream even when reading the bytes or looking up the location throws.
			if (openInputStream != null) {
				openInputStream.close();
			}
		}
		// Descriptive fields are copied whether or not binary data was present.
		jaudioArtwork.setDescription(artwork.getDescription());
		jaudioArtwork.setMimeType(artwork.getMimeType());
		jaudioArtwork.setPictureType(artwork.getPictureType());
		jaudioArtwork.setImageUrl(artwork.getImageUrl());
		jaudioArtwork.setLinked(artwork.isLinked());
		return jaudioArtwork;
	}

	/**
	 * Loads the JAudioTagger tag directly from the file.
	 */
	public org.jaudiotagger.tag.Tag getJaudioTaggerTag() throws IOException {
		return loadTag();
	}

	@Override
	public void flushCache() {
		// After this, the next operation on this file reloads it from disk through the cache.
		getFileCache().invalidate(getFile());
	}

	/**
	 * Reads the file directly, not through the cache. Only an MP3 file yields containers: an ID3v1
	 * entry if present plus at most one entry for the ID3v2 version found. An ID3v2 tag of any
	 * other class adds nothing, and a non-MP3 file gives an empty immutable list. Each container
	 * gets its own memoised tag supplier.
	 */
	public Iterable<PropertyContainer> getPropertyContainers() throws IOException {
				
		AudioFile audioFile = JaudioTaggerIO.readAudioFileGeneraliseException(getFile());
		if (audioFile instanceof MP3File) {
			MP3File mp3File = (MP3File)audioFile;
			List<PropertyContainer> cts = Lists.newArrayList();
			if (mp3File.hasID3v1Tag()) {
				cts.add(new Id3v1JaudioTaggerTag(tagSupplier(), getFile()));
			}
			if (mp3File.hasID3v2Tag()) {				
				AbstractID3v2Tag id3v2Tag = mp3File.getID3v2Tag();
				if (id3v2Tag instanceof ID3v22Tag) {
					cts.add(new Id3v22JaudioTaggerTag(tagSupplier(), getFile()));
				} else if (id3v2Tag instanceof ID3v23Tag) {
					cts.add(new Id3v23JaudioTaggerTag(tagSupplier(), getFile()));
				} else if (id3v2Tag instanceof ID3v24Tag) {
					cts.add(new Id3v24JaudioTaggerTag(tagSupplier(), getFile()));
				}
			}
			return cts;
			
		} else {
			return ImmutableList.of(); 
		}				
	}
	
	
	/**
	 * Returns the same shared cache instance that every node uses.
	 */
	public static LoadingCache<File, JaudioTaggerAudioFile> junit_tagCache() {
		return AudioFileCache.getCache();
	}
	
}
