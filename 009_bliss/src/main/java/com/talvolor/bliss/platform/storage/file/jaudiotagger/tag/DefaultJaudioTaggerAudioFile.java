/*
 * Adapts a jaudiotagger AudioFile, fetched from the supplier on every call, to the
 * JaudioTaggerAudioFile interface. Property reads, entity visits, support checks and size go
 * through one wrapper built by the subclass factory method. Artwork reads and all updates iterate
 * over getTags instead, which by default yields that same single wrapper but may be overridden to
 * yield several or none. Every update follows one order: getFileForUpdate takes a FileLocker lock
 * with a 10000 ms timeout, matching tags are changed, the AudioFile is committed, and releaseLock
 * runs in a finally block. A CannotWriteException is rethrown as StorageNodeStoreException
 * carrying the file path.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.PropertyVisitor;
import com.talvolor.bliss.platform.storage.StorageNodeStoreException;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.TagSupport;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;
import com.talvolor.bliss.platform.storage.bus.UnsupportedPropertyUpdateException;
import com.talvolor.bliss.platform.storage.file.jaudiotagger.FileLocker;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.exceptions.CannotWriteException;

abstract class DefaultJaudioTaggerAudioFile implements JaudioTaggerAudioFile {

	/**
	 * Source of the AudioFile; no instance is kept, so every method, including file(), calls get()
	 * again.
	 */
	private final Supplier<AudioFile> audioFileSupplier;

	DefaultJaudioTaggerAudioFile(Supplier<AudioFile> fileSupplier) {
		this.audioFileSupplier = fileSupplier;
	}

	/**
	 * Default tag set is exactly one wrapper; an override may return several tags or an empty
	 * iterable, which getTagsForUpdate treats specially.
	 */
	protected Iterable<JaudioTaggerTag> getTags(AudioFile audioFile) {
		return ImmutableList.of(createDefaultJaudioTaggerTagWrapper(audioFile));
	}

	protected abstract JaudioTaggerTag createDefaultJaudioTaggerTagWrapper(AudioFile audioFile);

	/**
	 * Intentionally does nothing, so callers can invoke it without effect.
	 */
	@Override
	public void addPropertyContainer(String propContainerType) throws StorageNodeStoreException, IOException {
	}

	@Override
	public List<Artwork> getArtwork() throws IOException {
		final List<Artwork> artwork = Lists.newArrayList();
		// Concatenates artwork from every tag in getTags order; an empty tag set yields an empty
		// list.
		for (JaudioTaggerTag tag : this.getTags((AudioFile) audioFileSupplier.get())) {
			artwork.addAll(tag.getArtwork());
		}
		return artwork;
	}

	@Override
	public String getProperty(Tag key) throws IOException, UnsupportedPropertyRetrievalException {
		// Reads through the single factory wrapper, not getTags, so overriding getTags does not
		// change what is read.
		return createDefaultJaudioTaggerTagWrapper((AudioFile) audioFileSupplier.get()).getProperty(key);
	}

	@Override
	public Map<String, String> getProperties() throws IOException {
		return createDefaultJaudioTaggerTagWrapper((AudioFile) audioFileSupplier.get()).getProperties();
	}

	@Override
	public void removeProperty(Tag tag) throws StorageNodeStoreException, IOException {
		// Locked before the try so that a failed or interrupted lock never reaches the finally and
		// never releases a lock that was not taken.
		AudioFile audioFile = getFileForUpdate(tag);
		try {
			boolean success = false;
			List<org.jaudiotagger.tag.Tag> unsupported = Lists.newArrayList();
			// Uses getTags, not getTagsForUpdate, so an empty tag set removes nothing, raises
			// nothing and still commits.
			for (JaudioTaggerTag tagInFile : getTags(audioFile)) {
				TagSupport support = tagInFile.supports(tag);
				switch (support) {
					case OK:
						tagInFile.removeProperty(tag);
						success = true;
						break;
					default:
						// The underlying jaudiotagger tag of each refusing wrapper is kept so the
						// exception can name the first one.
						unsupported.add(tagInFile.doLoadTag());
				}
			}
			// Throws only when no tag accepted and at least one refused; for example, with tags
			// [OK, unsupported] the first is changed, the second silently skipped, and the file
			// committed.
			if (!success && !unsupported.isEmpty())
				throw new UnsupportedPropertyUpdateException(unsupported.iterator().next(), "Tag doesn't support artwork");
			// Nothing reaches disk before this call, so an exception thrown above leaves the file
			// unchanged.
			audioFile.commit();
		} catch (CannotWriteException e) {
			throw new StorageNodeStoreException(filePath() + ": Couldn't write to file when storing tag " + tag, e);
		} finally {
			releaseLock();
		}
	}

	@Override
	public void visitEntityProperties(PropertyVisitor visitor) throws IOException {
		createDefaultJaudioTaggerTagWrapper((AudioFile) audioFileSupplier.get()).visitEntityProperties(visitor);
	}

	@Override
	public TagSupport supports(Tag tag) throws IOException {
		return createDefaultJaudioTaggerTagWrapper((AudioFile) audioFileSupplier.get()).supports(tag);
	}

	@Override
	public void replaceArtworkOfSameType(org.jaudiotagger.tag.images.Artwork artwork) throws StorageNodeStoreException, IOException {
		Tag tag = CommonTags.COVER_ART;
		AudioFile audioFile = getFileForUpdate(tag);
		try {
			List<org.jaudiotagger.tag.Tag> unsupported = Lists.newArrayList();
			boolean success = false;
			// Unlike removeProperty, an empty tag set falls back to a fresh wrapper, so artwork
			// can still be written.
			for (JaudioTaggerTag tagInFile : getTagsForUpdate(audioFile)) {
				TagSupport support = tagInFile.supports(tag);
				switch (support) {
					case OK:
						tagInFile.replaceArtworkOfSameType(artwork);
						success = true;
						break;
					default:
						unsupported.add(tagInFile.doLoadTag());
				}
			}
			if (!success && !unsupported.isEmpty())
				throw new UnsupportedPropertyUpdateException(unsupported.iterator().next(), "Tag doesn't support artwork");
			audioFile.commit();
		} catch (CannotWriteException e) {
			throw new StorageNodeStoreException(filePath() + ": Couldn't write to file when storing tag " + tag, e);
		} finally {
			releaseLock();
		}
	}

	@Override
	public void setArtwork(List<org.jaudiotagger.tag.images.Artwork> artwork) throws StorageNodeStoreException, IOException {
		Tag tag = CommonTags.COVER_ART;
		AudioFile audioFile = getFileForUpdate(tag);
		try {
			List<org.jaudiotagger.tag.Tag> unsupported = Lists.newArrayList();
			boolean success = false;
			for (JaudioTaggerTag tagInFile : getTagsForUpdate(audioFile)) {
				TagSupport support = tagInFile.supports(tag);
				switch (support) {
					case OK:
						// Same accept/refuse rule as replaceArtworkOfSameType, but the whole
						// artwork list is handed to each accepting tag.
						tagInFile.setArtwork(artwork);
						success = true;
						break;
					default:
						unsupported.add(tagInFile.doLoadTag());
				}
			}
			if (!success && !unsupported.isEmpty())
				throw new UnsupportedPropertyUpdateException(unsupported.iterator().next(), "Tag doesn't support artwork");
			audioFile.commit();
		} catch (CannotWriteException e) {
			throw new StorageNodeStoreException(filePath() + ": Couldn't write to file when storing tag " + tag, e);
		} finally {
			releaseLock();
		}
	}

	@Override
	public void setProperty(Tag tag, String property) throws StorageNodeStoreException, IOException {
		AudioFile audioFile = getFileForUpdate(tag);
		try {
			for (JaudioTaggerTag tagInFile : getTagsForUpdate(audioFile)) {
				// Unsupported tags are skipped without any exception, even when no tag supports
				// the key; the file is committed either way.
				if (TagSupport.OK == tagInFile.supports(tag)) {
					tagInFile.setProperty(tag, property);
				}
			}
			audioFile.commit();
		} catch (CannotWriteException e) {
			throw new StorageNodeStoreException(filePath() + ": Couldn't write to file when storing tag " + tag, e);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Guarantees at least one tag for writing: returns getTags unless it is empty, then a single
	 * factory wrapper.
	 */
	private Iterable<JaudioTaggerTag> getTagsForUpdate(AudioFile audioFile) {
		Iterable<JaudioTaggerTag> tags = getTags(audioFile);
		if(Iterables.isEmpty(tags)) {
			tags = ImmutableList.of(createDefaultJaudioTaggerTagWrapper(audioFile));
		}
		return tags;
	}

	@Override
	public int getInMemorySize() throws IOException {
		// The long size is narrowed to int by a plain cast.
		return (int) createDefaultJaudioTaggerTagWrapper((AudioFile) audioFileSupplier.get()).getSize();
	}

	protected AudioFile getFileForUpdate(Tag tag) throws IOException, StorageNodeStoreException {
		try {
			// Waits up to 10000 ms; a false result means the lock was not obtained and the update
			// aborts before any change.
			boolean hasLock = lock(10000);
			if (!hasLock)
				throw new StorageNodeStoreException("Couldn't lock file " + filePath() + " in " + 10000 + " millis");
		} catch (InterruptedException e) {
			throw new StorageNodeStoreException("Couldn't store " + tag + " in " + filePath() + " because was interrupted while waiting to write to file", e);
		}
		// The file is fetched only after the lock is held.
		return (AudioFile) audioFileSupplier.get();
	}

	private String filePath() {
		return file().getPath();
	}

	protected File file() {
		return ((AudioFile) audioFileSupplier.get()).getFile();
	}

	protected void releaseLock() {
		FileLocker.release(file());
	}

	private boolean lock(final long timeout) throws IOException, InterruptedException {
		return FileLocker.lock(file(), timeout);
	}

}
