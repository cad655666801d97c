/*
 * Represents artwork embedded inside a stored music file, exposing it through the common cover art
 * location interface. Its identifier is the music file's URI with a fixed fragment appended, and a
 * static helper recognises such URIs from that fragment. Both reading and existence checks pick
 * the front cover, or failing that the first artwork, from the storage node. Serialisation
 * replaces the object with a proxy holding only the storage node.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;
import com.talvolor.bliss.policy.coverart.lookup.common.DefaultCoverArtLocation;
import com.talvolor.util.Option;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.net.URI;

import org.apache.log4j.Logger;

public class EmbeddedCoverArtLocation extends DefaultCoverArtLocation implements Serializable {

	private static final Logger LOG = Logger.getLogger(EmbeddedCoverArtLocation.class);

	/**
	 * The fragment that marks a URI as pointing at embedded art rather than at the file itself.
	 */
	private static final String URI_FRAGMENT = "coverart";
	private final StorageNode storageNode;

	public EmbeddedCoverArtLocation(StorageNode firstStorageNode) {
		this.storageNode = firstStorageNode;
	}

	/**
	 * Serialises only the storage node; reading the stream rebuilds the location from it.
	 */
	private Object writeReplace() throws ObjectStreamException {
		return new EmbeddedCoverArtLocationSerialisationProxy(storageNode);
	}

	private static final class EmbeddedCoverArtLocationSerialisationProxy implements Serializable {
		private final StorageNode node;

		public EmbeddedCoverArtLocationSerialisationProxy(StorageNode node) {
			this.node = node;
		}

		private Object readResolve() throws ObjectStreamException {
			return new EmbeddedCoverArtLocation(node);
		}
	}

	@Override
	public URI getIdentifier() {
		return embeddedArtUriForMusicFileUri(storageNode.getIdentifer());
	}

	/**
	 * Appends the fragment to the whole URI string, so "file:/music/a.mp3" becomes
	 * "file:/music/a.mp3#coverart".
	 */
	public static URI embeddedArtUriForMusicFileUri(URI embeddedArtUriForMusicUri) {
		return URI.create(embeddedArtUriForMusicUri.toString() + "#" + URI_FRAGMENT);
	}

	@Override
	public InputStream getInput() throws IOException {
		try {
			// Returns null, not an empty stream, when the file holds no artwork at all.
			return com.talvolor.bliss.policy.coverart.lookup.common.CoverArtUtils.frontCoverOrFirstArtwork(storageNode).map(new Option.Function<Artwork, InputStream>() {
				@Override
				public InputStream run(Artwork from) {
					return from.openInputStream();
				}
			}).getOrElse(null);
		} catch (UnsupportedPropertyRetrievalException e) {
			// A file format without artwork support is reported as an unchecked exception carrying
			// the file's identifier.
			throw new UnsupportedOperationException("Cover art not supported in " + storageNode.getIdentifer(), e);
		}
	}

	@Override
	public boolean isEmbedded() {
		return true;
	}

	@Override
	public boolean exists() {
		// Starts false, so a node that rejects the artwork query or fails with an I/O error is
		// treated as having no embedded art.
		boolean exists = false;
		try {
			exists = com.talvolor.bliss.policy.coverart.lookup.common.CoverArtUtils.frontCoverOrFirstArtwork(storageNode).populated();
		} catch (UnsupportedPropertyRetrievalException e) {
			LOG.info("Found that " + storageNode + " did not support embedded art when checking if it exists", e);
		} catch (IOException e) {
			LOG.info("Failed to inspect whether" + storageNode + " supports embedded art", e);
		}
		return exists;
	}

	public static boolean isEmbeddedArtUri(URI source) {
		// Matches only an exact, case-sensitive "coverart" fragment; a URI with no fragment or any
		// other fragment gives false.
		if (source.getFragment() != null && source.getFragment().equals(URI_FRAGMENT))
			return true;

		return false;
	}
}
