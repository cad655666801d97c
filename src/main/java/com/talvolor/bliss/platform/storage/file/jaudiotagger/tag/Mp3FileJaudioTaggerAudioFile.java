package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.bliss.platform.storage.StorageNodeStoreException;
import com.talvolor.bliss.platform.storage.file.jaudiotagger.JaudioTaggerStorageNode;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.id3.AbstractID3v1Tag;
import org.jaudiotagger.tag.id3.AbstractID3v2Tag;
import org.jaudiotagger.tag.id3.AbstractTag;
import org.jaudiotagger.tag.id3.ID3v11Tag;
import org.jaudiotagger.tag.id3.ID3v22Tag;
import org.jaudiotagger.tag.id3.ID3v23Tag;
import org.jaudiotagger.tag.id3.ID3v24Tag;

/**
 * An MP3 file may hold an ID3v1 and an ID3v2 tag: reads use the ID3v2 tag when there is one, and
 * writes go to both.
 */
class Mp3FileJaudioTaggerAudioFile extends DefaultJaudioTaggerAudioFile {

	Mp3FileJaudioTaggerAudioFile(Supplier<AudioFile> fileSupplier) {
		super(fileSupplier);
	}

	/**
	 * ID3v1 first, then ID3v2; empty when the file has neither.
	 */
	@Override
	protected Iterable<JaudioTaggerTag> getTags(AudioFile audioFile) {
		MP3File mp3File = (MP3File) audioFile;
		List<JaudioTaggerTag> tags = Lists.newArrayList();
		if (mp3File.hasID3v1Tag()) {
			tags.add(forId3Tag(mp3File.getID3v1Tag(), mp3File.getFile()));
		}
		if (mp3File.hasID3v2Tag()) {
			tags.add(forId3Tag(mp3File.getID3v2Tag(), mp3File.getFile()));
		}
		return tags;
	}

	/**
	 * The file's main tag, created (as the default ID3v2 version) when the file has none.
	 */
	@Override
	protected JaudioTaggerTag createDefaultJaudioTaggerTagWrapper(AudioFile audioFile) {
		return forId3Tag(new JaudioTaggerStorageNode.TagFromAudioFileSupplier(audioFile).get(), audioFile.getFile());
	}

	/**
	 * Adds a tag of the given container type ("ID3v1", "ID3v22", "ID3v23" or "ID3v24") holding the
	 * file's current values. A file holds one ID3v2 tag, so adding another ID3v2 version converts
	 * the one there.
	 */
	@Override
	public void addPropertyContainer(String propContainerType) throws StorageNodeStoreException, IOException {
		MP3File mp3File = (MP3File) getFileForUpdate(com.talvolor.bliss.platform.storage.Tag.valueOf(propContainerType));
		try {
			AbstractTag existing = mp3File.hasID3v2Tag() ? mp3File.getID3v2Tag() : mp3File.getID3v1Tag();
			if ("ID3v1".equals(propContainerType)) {
				if (!mp3File.hasID3v1Tag()) {
					mp3File.setID3v1Tag(existing == null ? new ID3v11Tag() : new ID3v11Tag(existing));
				}
			} else {
				AbstractID3v2Tag converted = newId3v2Tag(propContainerType, existing);
				if (converted == null) {
					throw new StorageNodeStoreException(propContainerType + " is not a tag type of MP3 files");
				}
				if (!mp3File.hasID3v2Tag() || mp3File.getID3v2Tag().getClass() != converted.getClass()) {
					mp3File.setID3v2Tag(converted);
				}
			}
			mp3File.commit();
		} catch (CannotWriteException e) {
			throw new StorageNodeStoreException(file().getPath() + ": Couldn't add tag " + propContainerType, e);
		} finally {
			releaseLock();
		}
	}

	private static AbstractID3v2Tag newId3v2Tag(String propContainerType, AbstractTag from) {
		switch (propContainerType) {
		case "ID3v24":
			return from == null ? new ID3v24Tag() : new ID3v24Tag(from);
		case "ID3v23":
			return from == null ? new ID3v23Tag() : new ID3v23Tag(from);
		case "ID3v22":
			return from == null ? new ID3v22Tag() : new ID3v22Tag(from);
		default:
			return null;
		}
	}

	/**
	 * The wrapper of an ID3 tag's version, over that tag object.
	 */
	static JaudioTaggerTag forId3Tag(Tag tag, File file) {
		Supplier<Tag> tagSupplier = Suppliers.ofInstance(tag);
		if (tag instanceof ID3v24Tag) {
			return new Id3v24JaudioTaggerTag(tagSupplier, file);
		} else if (tag instanceof ID3v23Tag) {
			return new Id3v23JaudioTaggerTag(tagSupplier, file);
		} else if (tag instanceof ID3v22Tag) {
			return new Id3v22JaudioTaggerTag(tagSupplier, file);
		} else if (tag instanceof AbstractID3v1Tag) {
			return new Id3v1JaudioTaggerTag(tagSupplier, file);
		}
		throw new UnsupportedOperationException("Tag " + (tag == null ? null : tag.getClass().getName()) + " in "
				+ file.getAbsolutePath() + " is not supported");
	}
}
