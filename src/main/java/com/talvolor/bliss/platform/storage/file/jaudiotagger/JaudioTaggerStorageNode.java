/*
 * Presents one audio file on disk as a storage node whose tags, artwork and duration are read and
 * written through jaudiotagger. Most operations fetch a JaudioTaggerAudioFile for this node's file
 * from the AudioFileCache and delegate to it, turning cache and library failures into IOException.
 * flushCache evicts that entry so the next call reloads the file. The static supplier classes read
 * a file and obtain or create its tag lazily. Application artwork is copied into jaudiotagger
 * StandardArtwork before writing, and serialisation stores only the library path and the
 * library-relative path.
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

public class JaudioTaggerStorageNode extends FileStorageNode implements Serializable {
	private static final Logger LOG = Logger.getLogger(JaudioTaggerStorageNode.class);

	public JaudioTaggerStorageNode(File root, File file) {
		super(root, file);
	}

	public JaudioTaggerStorageNode(File file) {
		super(file);
	}

	//
	// Serialisation support
	//

	private Object writeReplace() throws ObjectStreamException {
		// Serialisation writes this proxy in place of the node, and readResolve turns it back into
		// a node on deserialisation.
		return new JaudioTaggerStorageNodeSerialisationProxy(getLibraryPath(), getLibraryRelativePath());
	}

	/**
	 * Serialised form of the node: library path and library-relative path.
	 */
	private static final class JaudioTaggerStorageNodeSerialisationProxy implements Serializable {
		private final File library;
		private final File relative;

		public JaudioTaggerStorageNodeSerialisationProxy(File library, File relative) {
			this.library = library;
			this.relative = relative;
		}

		private Object readResolve() throws ObjectStreamException {
			// The node is rebuilt through the two-argument constructor, so nothing beyond the two
			// stored paths survives a round trip.
			return new JaudioTaggerStorageNode(library, relative);
		}

	}

	@Override
	public synchronized String getProperty(Tag key) throws IOException, UnsupportedPropertyRetrievalException {
		// Only this read checks existence first. A missing file therefore gives a
		// FileNotFoundException naming the absolute path instead of a cache loading failure.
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
	 * Reads directly through JaudioTaggerIO, bypassing the AudioFileCache used by the other tag
	 * operations.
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

	/**
	 * Reads the file again on every get; createTagSupplier wraps it in a memoizer so the read
	 * happens once per supplier.
	 */
	public static class TagFromFileSupplier implements Supplier<org.jaudiotagger.tag.Tag> {
		private final File file;

		public TagFromFileSupplier(File file) {
			this.file = file;
		}

		@Override
		public org.jaudiotagger.tag.Tag get() {
			// Read failures surface as the unchecked exceptions thrown by AudioFileSupplier.
			AudioFile af = new AudioFileSupplier(file).get();
			return new TagFromAudioFileSupplier(af).get();
		}
	}

	public static class TagFromAudioFileSupplier implements Supplier<org.jaudiotagger.tag.Tag> {
		private final AudioFile file;

		public TagFromAudioFileSupplier(AudioFile file) {
			this.file = file;
		}

		@Override
		public org.jaudiotagger.tag.Tag get() {
			org.jaudiotagger.tag.Tag tag = file.getTag();
			// A file with no tag gets a default one created and set on the in-memory AudioFile, so
			// untagged files still yield a tag.
			if (tag == null) {
				tag = file.getTagOrCreateAndSetDefault();
			}
			// A null tag is only logged and is still returned, so callers must tolerate null.
			if (tag == null) {
				LOG.warn("Tag returned after loading from " + file + " is null");
			}

			return tag;
		}
	}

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
			// Supplier.get cannot throw checked exceptions, so each I/O or jaudiotagger failure is
			// wrapped in an unchecked type that names the absolute path and keeps the original as
			// its cause. FileNotFoundException is a subclass of IOException, so its clause has to
			// come first.
			try {
				return JaudioTaggerIO.readAudioFile(file);
			} catch (java.io.FileNotFoundException e) {
				throw new RuntimeIOException("Exception when reading " + file.getAbsolutePath(), e);
			} catch (java.io.IOException e) {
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

	public void addPropertyContainer(String propContainerType) throws IOException, StorageNodeStoreException {
		getAudioFileRethrowAsIoException(tagSupplier()).addPropertyContainer(propContainerType);
	}

	protected Supplier<org.jaudiotagger.tag.Tag> tagSupplier() {
		return createTagSupplier(getFile());
	}

	/**
	 * Suppliers.memoize runs the file read on the first successful get and returns the same tag
	 * afterwards; a get that throws is not remembered, so the next get tries again.
	 */
	public static Supplier<org.jaudiotagger.tag.Tag> createTagSupplier(File file) {
		return Suppliers.memoize(new TagFromFileSupplier(file));
	}

	private JaudioTaggerAudioFile getAudioFileRethrowAsIoException(Supplier<org.jaudiotagger.tag.Tag> loader)
			throws IOException {
		// Loads the audio file for this node from the cache, keyed by the node's File.
		try {
			return getFileCache().get(getFile());
		} catch (ExecutionException e) {
			throw new IOException("Failed to load tag for " + getFile().getAbsolutePath(), e);
		} catch (UncheckedExecutionException e) {
			throw new IOException("Failed to load tag for " + getFile().getAbsolutePath(), e);
		} catch (RuntimeException rte) {
			// A runtime exception whose cause is an IOException is rethrown as that cause, keeping
			// its exact type such as FileNotFoundException. CannotReadException and TagException
			// causes become new IOExceptions that name the file, and any other runtime exception
			// propagates unchanged.
			if (rte.getCause() instanceof IOException) {
				throw (IOException) rte.getCause();
			} else if (rte.getCause() instanceof CannotReadException) {
				throw new IOException("Couldn't read " + getFile().getAbsolutePath(), rte.getCause());
			} else if (rte.getCause() instanceof TagException) {
				throw new IOException("Tag problem in " + getFile().getAbsolutePath(), rte.getCause());
			} else {
				throw rte;
			}
		}
	}

	/**
	 * Obtained from AudioFileCache on each call; flushCache invalidates this node's key in it.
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
		// This writer declares only StorageNodeStoreException, so a failure to load the file is
		// rewrapped into it.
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

	private List<org.jaudiotagger.tag.images.Artwork> createJaudioTaggerArtwork(List<? extends Artwork> artwork)
			throws IOException {
		// Lists.transform is lazy, so copying it into a new list forces every conversion now and
		// reads each artwork stream immediately. An IOException on any element aborts the whole
		// list as a RuntimeException.
		return Lists.newArrayList(Lists.transform(artwork,
				new Function<Artwork, org.jaudiotagger.tag.images.Artwork>() {
					@Override
					public org.jaudiotagger.tag.images.Artwork apply(Artwork input) {
						try {
							return createJaudioTaggerArtwork(input);
						} catch (IOException e) {
							// Hack:: exceptions not handled by functions
							throw new RuntimeException("Couldn't create JAT artwork", e);
						}
					}
				}));
	}

	/**
	 *
	 * If the Cover Art contains only a URL then note this in the StandardArtwork, but don't attempt to load the image
	 * data
	 */
	private org.jaudiotagger.tag.images.Artwork createJaudioTaggerArtwork(Artwork artwork) throws IOException {
		StandardArtwork standardArtwork = new StandardArtwork() {
			public boolean setImageFromData() {
				// Regardless of whether we have some, or no image data, we do not want to load or
				// attempt to load the image manually. If inputStream null then we are writing an entity
				// to delete any associated coverart.
				return true;
			}
		};

		// The stream is closed in the finally, whether or not reading it succeeds.
		InputStream openInputStream = null;
		try {
			openInputStream = artwork.openInputStream();
			if (openInputStream == null) {
				LOG.warn("Attempting to read null " + InputStream.class.getSimpleName() + " from "
						+ artwork.getSource() + ". Will write null artwork");
			}
			// IOUtils.toByteArray reads the whole image into memory.
			standardArtwork.setBinaryData(openInputStream == null ? null : IOUtils.toByteArray(openInputStream));

			// Only set width and height if we have loaded the image, not if just entity with
			// URL
			if (openInputStream != null && !artwork.isLinked()) {
				// Width and height come only from the cover art location, because the overridden
				// setImageFromData never derives them from the bytes.
				standardArtwork.setWidth(artwork.getCoverArtLocation().getWidth());
				standardArtwork.setHeight(artwork.getCoverArtLocation().getHeight());
			}
		} finally {
			if (openInputStream != null) {
				openInputStream.close();
			}
		}

		// Descriptive fields are copied whether or not data was read, so linked artwork still
		// carries its URL and link flag.
		standardArtwork.setDescription(artwork.getDescription());
		standardArtwork.setMimeType(artwork.getMimeType());
		standardArtwork.setPictureType(artwork.getPictureType());
		standardArtwork.setImageUrl(artwork.getImageUrl());
		standardArtwork.setLinked(artwork.isLinked());
		return standardArtwork;
	}

	public org.jaudiotagger.tag.Tag getJaudioTaggerTag() throws IOException {
		// Each call reads the tag from disk again and ignores the cache.
		return loadTag();
	}

	/* Cache */

	public void flushCache() {
		// Evicts only this node's file, so the next cached operation rereads it from disk.
		getFileCache().invalidate(getFile());
	}

	public Iterable<PropertyContainer> getPropertyContainers() throws IOException {
		// Reads the file directly rather than through the cache. Only MP3 files report containers;
		// any other format gives an empty immutable list.
		AudioFile audioFile = JaudioTaggerIO.readAudioFileGeneraliseException(getFile());
		if (audioFile instanceof MP3File) {
			MP3File mp3File = (MP3File) audioFile;
			List<PropertyContainer> cts = Lists.newArrayList();

			// An MP3 can hold both ID3v1 and ID3v2, giving up to two containers. Each one gets its
			// own memoized tag supplier, so each reads the file separately on first use.
			if (mp3File.hasID3v1Tag()) {
				cts.add(new Id3v1JaudioTaggerTag(tagSupplier(), getFile()));
			}

			if (mp3File.hasID3v2Tag()) {
				AbstractID3v2Tag id3v2Tag = mp3File.getID3v2Tag();
				// An ID3v2 tag of any subclass other than these three adds no container.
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

	public long getDuration() throws IOException {
		return getAudioFileRethrowAsIoException(tagSupplier()).getDuration();
	}

	public static LoadingCache<File, JaudioTaggerAudioFile> junit_tagCache() {
		// Returns the same AudioFileCache.getCache result that getFileCache uses, so its entries
		// can be inspected.
		return AudioFileCache.getCache();
	}
}
