/*
 * A path token for the extension of the track's file name, e.g. "mp3" for "01 Intro.mp3".
 */
package com.talvolor.bliss.music.policy.fileorg.pattern.token;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.policy.fileorg.pattern.TrackFileMissingException;
import com.talvolor.bliss.platform.storage.StorageNode;

import java.util.Collection;

import org.apache.commons.io.FilenameUtils;

/**
 * The extension of the track's music file, e.g. "mp3".
 */
public class FileExtensionToken extends FilesystemSensitiveToken {

	@Override
	protected String evaluateUnrestricted(final Album album, final Track track) throws TrackFileMissingException {
		final Collection<? extends StorageNode> storageNodes = track.getStorageNodes();
		// A track without storage nodes throws TrackFileMissingException, which is an IOException.
		if (storageNodes.isEmpty()) {
			throw new TrackFileMissingException("No file for " + track);
		}
		// Uses whichever node the collection yields first. commons-io returns the text after the
		// last dot, or an empty string when the name has none.
		return FilenameUtils.getExtension(storageNodes.iterator().next().getLibraryRelativePath().getName());
	}
}
