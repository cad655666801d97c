/*
 * Represents cover art stored inside a music file's storage node, identified by the file's URI
 * with a "coverart" fragment added. Input and existence both come from
 * CoverArtUtils.frontCoverOrFirstArtwork on that node. getInput gives null when the node has no
 * artwork and turns unsupported-property failures into UnsupportedOperationException, while exists
 * turns failures into false. Serialization writes a proxy that holds only the node and rebuilds
 * the location when read.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;
import com.talvolor.util.Option;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.net.URI;

import org.apache.log4j.Logger;

public class EmbeddedCoverArtLocation extends DefaultCoverArtLocation implements Serializable {

	private static final Logger LOG = Logger.getLogger(EmbeddedCoverArtLocation.class);

	private static final String URI_FRAGMENT = "coverart";
	private final StorageNode storageNode;

	public EmbeddedCoverArtLocation(StorageNode firstStorageNode) {
		storageNode = firstStorageNode;
	}

	/**
	 * Java serialization calls writeReplace, so the proxy is written in place of this object.
	 */
	private Object writeReplace() throws ObjectStreamException {
		return new EmbeddedCoverArtLocationSerialisationProxy(storageNode);
	}

	private static final class EmbeddedCoverArtLocationSerialisationProxy implements Serializable {

		private final StorageNode node;

		public EmbeddedCoverArtLocationSerialisationProxy(final StorageNode node) {
			this.node = node;
		}

		/**
		 * readResolve wraps the same storage node in a new location once the proxy is read.
		 */
		private Object readResolve() throws ObjectStreamException {
			return new EmbeddedCoverArtLocation(this.node);
		}

	}

	@Override
	public URI getIdentifier() {
		return embeddedArtUriForMusicFileUri(storageNode.getIdentifer());
	}

	public static URI embeddedArtUriForMusicFileUri(final URI embeddedArtUriForMusicUri) {
		// For example file:/music/a.mp3 becomes file:/music/a.mp3#coverart.
		return URI.create(embeddedArtUriForMusicUri.toString() + "#" + URI_FRAGMENT);
	}

	@Override
	public InputStream getInput() throws IOException {
		final Option<Artwork> frontCoverOrFirstArtwork;

		try {
			frontCoverOrFirstArtwork = CoverArtUtils.frontCoverOrFirstArtwork(storageNode);

			// Opens the chosen artwork's stream when one was found; an empty Option yields null,
			// so callers must be ready for null.
			final InputStream getOrElse = frontCoverOrFirstArtwork.map(new Option.Function<Artwork, InputStream>() {

				@Override
				public InputStream run(final Artwork from) {
					return from.openInputStream();
				}

			}).getOrElse((InputStream) null);

			return getOrElse;
		} catch (final UnsupportedPropertyRetrievalException e) {
			throw new UnsupportedOperationException("Cover art not supported in " + storageNode.getIdentifer(), e);
		}

	}

	@Override
	public boolean isEmbedded() {
		return true;
	}

	public static boolean isEmbeddedArtUri(final URI source) {
		// True only for the exact fragment "coverart", as built by embeddedArtUriForMusicFileUri;
		// a URI without a fragment gives false.
		if (source.getFragment()!=null && source.getFragment().equals(URI_FRAGMENT)) {
			return true;
		}

		return false;
	}



	public boolean exists() {
		try {
			// True when a front cover or any artwork is found; both failure cases are logged at
			// info level and reported as false.
			return CoverArtUtils.frontCoverOrFirstArtwork(storageNode).populated();
		} catch (final UnsupportedPropertyRetrievalException e) {
			LOG.info("Found that " + storageNode + " did not support embedded art when checking if it exists", e);
		} catch (final IOException e) {
			LOG.info("Failed to inspect whether" + storageNode + " supports embedded art", e);
		}
		return false;
	}
}
