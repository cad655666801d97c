/*
 * A base wrapper that reads and writes the tags of a lazily supplied jaudiotagger AudioFile
 * through JaudioTaggerTag objects created by subclasses. Most reads go straight through
 * createDefaultJaudioTaggerTagWrapper. Artwork reads and removals go through getTags, which
 * subclasses may override to return several tags. Every write follows one order: getFileForUpdate
 * takes the FileLocker lock for the file, the change is applied to each tag that supports it,
 * audioFile.commit() writes the file, and releaseLock runs in finally. A failed commit evicts the
 * file from AudioFileCache so the next read reparses it.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.CouldntWriteStorageNodeException;
import com.talvolor.bliss.platform.storage.PropertyVisitor;
import com.talvolor.bliss.platform.storage.StorageNodeStoreException;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.TagSupport;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;
import com.talvolor.bliss.platform.storage.bus.UnsupportedPropertyUpdateException;
import com.talvolor.bliss.platform.storage.file.jaudiotagger.FileLocker;
import com.google.common.base.Supplier;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.NoWritePermissionsException;
import org.jaudiotagger.audio.exceptions.UnableToCreateFileException;
import org.jaudiotagger.audio.exceptions.UnableToModifyFileException;

abstract class DefaultJaudioTaggerAudioFile implements JaudioTaggerAudioFile {
	/**
	 * Every call to get() goes through this supplier, including the ones file() makes to compute
	 * lock keys and paths.
	 */
	private final Supplier<AudioFile> audioFileSupplier;

	DefaultJaudioTaggerAudioFile(Supplier<AudioFile> fileSupplier) {
		this.audioFileSupplier = fileSupplier;
	}

	protected Iterable<JaudioTaggerTag> getTags(AudioFile audioFile) {
		return ImmutableList.of(createDefaultJaudioTaggerTagWrapper(audioFile));
	}

	protected abstract JaudioTaggerTag createDefaultJaudioTaggerTagWrapper(AudioFile audioFile);

	@Override
	public void addPropertyContainer(String propContainerType) throws StorageNodeStoreException, IOException {
	}

	@Override
	public List<Artwork> getArtwork() throws IOException {
		List<com.talvolor.bliss.platform.storage.Artwork> artwork = Lists.newArrayList();
		for (JaudioTaggerTag tag : getTags(audioFileSupplier.get())) {
			artwork.addAll(tag.getArtwork());
		}
		return artwork;
	}

	@Override
	public String getProperty(Tag key) throws IOException, UnsupportedPropertyRetrievalException {
		// Only the default wrapper is read here, even when getTags returns several tags.
		return createDefaultJaudioTaggerTagWrapper(audioFileSupplier.get()).getProperty(key);
	}

	@Override
	public Map<String, String> getProperties() throws IOException {
		return createDefaultJaudioTaggerTagWrapper(audioFileSupplier.get()).getProperties();
	}

	@Override
	public void removeProperty(Tag tag) throws StorageNodeStoreException, IOException {
		// The lock is taken before the try block. If locking fails, the finally block never
		// releases a lock that was not acquired.
		AudioFile audioFile = getFileForUpdate(tag);
		try {
			boolean success = false;
			List<org.jaudiotagger.tag.Tag> unsupported = Lists.newArrayList();
			for (JaudioTaggerTag tagInFile : getTags(audioFile)) {
				// OK removes the value. Any other support level records that tag's loaded
				// jaudiotagger Tag for the exception below.
				switch (tagInFile.supports(tag)) {
				case OK:
					tagInFile.removeProperty(tag);
					success = true;
					break;
				default:
					unsupported.add(tagInFile.doLoadTag());
					break;
				}
			}
			// The exception is thrown only when no tag accepted the change and at least one
			// refused it. If getTags is empty, the method commits without an error.
			if (!success && !unsupported.isEmpty()) {
				throw new UnsupportedPropertyUpdateException(Iterables.getFirst(unsupported, null), "Tag doesn't support artwork");
			}
			audioFile.commit();
		} catch (CannotWriteException e) {
			// createStorageNodeStoreException throws CouldntWriteStorageNodeException itself for
			// permission, create and modify failures. Otherwise it returns the exception that is
			// thrown here.
			throw createStorageNodeStoreException(tag, e);
		} finally {
			releaseLock();
		}
	}

	@Override
	public void visitEntityProperties(PropertyVisitor visitor) throws IOException {
		createDefaultJaudioTaggerTagWrapper(audioFileSupplier.get()).visitEntityProperties(visitor);
	}

	@Override
	public TagSupport supports(Tag tag) throws IOException {
		return createDefaultJaudioTaggerTagWrapper(audioFileSupplier.get()).supports(tag);
	}

	@Override
	public void replaceArtworkOfSameType(org.jaudiotagger.tag.images.Artwork createJaudioTaggerArtwork) throws StorageNodeStoreException, IOException {
		Tag tag = CommonTags.COVER_ART;
		AudioFile audioFile = getFileForUpdate(tag);
		try {
			List<org.jaudiotagger.tag.Tag> unsupported = Lists.newArrayList();
			boolean success = false;
			// getTagsForUpdate guarantees at least one tag, so the artwork is written into the
			// default tag when the file has none.
			for (JaudioTaggerTag tagInFile : getTagsForUpdate(audioFile)) {
				switch (tagInFile.supports(tag)) {
				case OK:
					tagInFile.replaceArtworkOfSameType(createJaudioTaggerArtwork);
					success = true;
					break;
				default:
					unsupported.add(tagInFile.doLoadTag());
					break;
				}
			}
			if (!success && !unsupported.isEmpty()) {
				throw new UnsupportedPropertyUpdateException(Iterables.getFirst(unsupported, null), "Tag doesn't support artwork");
			}
			audioFile.commit();
		} catch (CannotWriteException e) {
			throw createStorageNodeStoreException(tag, e);
		} finally {
			releaseLock();
		}
	}

	@Override
	public void setArtwork(List<org.jaudiotagger.tag.images.Artwork> createJaudioTaggerArtwork) throws StorageNodeStoreException, IOException {
		Tag tag = CommonTags.COVER_ART;
		AudioFile audioFile = getFileForUpdate(tag);
		try {
			List<org.jaudiotagger.tag.Tag> unsupported = Lists.newArrayList();
			boolean success = false;
			for (JaudioTaggerTag tagInFile : getTagsForUpdate(audioFile)) {
				switch (tagInFile.supports(tag)) {
				case OK:
					tagInFile.setArtwork(createJaudioTaggerArtwork);
					success = true;
					break;
				default:
					unsupported.add(tagInFile.doLoadTag());
					break;
				}
			}
			if (!success && !unsupported.isEmpty()) {
				throw new UnsupportedPropertyUpdateException(Iterables.getFirst(unsupported, null), "Tag doesn't support artwork");
			}
			audioFile.commit();
		} catch (CannotWriteException e) {
			throw createStorageNodeStoreException(tag, e);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Create, modify and permission failures are thrown here as CouldntWriteStorageNodeException.
	 * Anything else is returned for the caller to throw. The cached file, whose tags were changed
	 * before the commit failed, is dropped first, so the next read sees the file as it is.
	 */
	private StorageNodeStoreException createStorageNodeStoreException(Tag tag, CannotWriteException e) throws CouldntWriteStorageNodeException {
		AudioFileCache.invalidateFiles(ImmutableList.of(file()));
		// For example, a CannotWriteException whose innermost cause is a
		// NoWritePermissionsException takes the first branch.
		Throwable rootCause = Throwables.getRootCause(e);
		if (rootCause instanceof UnableToCreateFileException || rootCause instanceof UnableToModifyFileException || rootCause instanceof NoWritePermissionsException) {
			throw new CouldntWriteStorageNodeException(rootCause.getMessage(), e);
		} else {
			StorageNodeStoreException storageNodeStoreException = new StorageNodeStoreException(filePath() + ": Couldn't write to file when storing tag " + tag, e);
			return storageNodeStoreException;
		}
	}

	@Override
    public void setProperty(Tag tag, String property) throws StorageNodeStoreException, IOException {
    	AudioFile audioFile = getFileForUpdate(tag);
    	try {
			for (JaudioTaggerTag tagInFile : getTagsForUpdate(audioFile)) {
				// Tags that do not support the key are skipped silently. Unlike the artwork
				// writes, the file is committed even when no tag took the value.
				if (TagSupport.OK == tagInFile.supports(tag)) {
					tagInFile.setProperty(tag, property);
				}
			}
			audioFile.commit();
		} catch (CannotWriteException e) {
			throw createStorageNodeStoreException(tag, e);
		} finally {
			releaseLock();
		}
    }
    
    /**
     * Falls back to the default wrapper when getTags is empty, so writes always have a tag to go
     * into.
     */
    private Iterable<JaudioTaggerTag> getTagsForUpdate(AudioFile audioFile) {
	    Iterable<JaudioTaggerTag> tags = getTags(audioFile);
	    if (Iterables.isEmpty(tags)) {
			return ImmutableList.of(createDefaultJaudioTaggerTagWrapper(audioFile));
		} else {
			return tags;
		}
    }
    
	@Override
	public int getInMemorySize() throws IOException {
		// The size comes from the default wrapper's getSize, narrowed to int.
		return (int) createDefaultJaudioTaggerTagWrapper(audioFileSupplier.get()).getSize();
	}
	
	protected AudioFile getFileForUpdate(Tag tag) throws IOException, StorageNodeStoreException {
		try {
			// Waits up to 10000 ms. A false result means another holder kept the file's FileLocker
			// lock for the whole wait.
			boolean hasLock = lock(10000);
			if (!hasLock) throw new StorageNodeStoreException("Couldn't lock file " + filePath() + " in " + 10000 + " millis");
				
		} catch (InterruptedException e) {
			throw new StorageNodeStoreException("Couldn't store " + tag + " in " + filePath() + " because was interrupted while waiting to write to file", e);
		}
		// The AudioFile is fetched only after the lock is held. Callers must call releaseLock when
		// they finish, as the write methods do in finally.
		return audioFileSupplier.get();
	}

	private String filePath() {
		return file().getPath();
	}

	protected File file() {
		return audioFileSupplier.get().getFile();
	}

	protected void releaseLock() {
		FileLocker.release(file());
	}
	
	private boolean lock(long timeout) throws IOException, InterruptedException {
		return FileLocker.lock(file(), timeout);
	}

	@Override
	public long getDuration() {
		// Converts the precise length in seconds to whole milliseconds, truncating. For example,
		// 215.4567 s becomes 215456.
		return (long) (audioFileSupplier.get().getAudioHeader().getPreciseTrackLength() * 1000); 
	}
	

}
