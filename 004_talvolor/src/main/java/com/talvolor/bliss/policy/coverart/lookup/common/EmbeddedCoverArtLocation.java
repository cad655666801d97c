/*
 * Cover art taken from artwork embedded in a music file's storage node, and identified by the
 * node's URI plus a "coverart" fragment. getInput and exists both ask CoverArtUtils for the front
 * cover or first artwork. Serialization writes a proxy that holds only the node and rebuilds the
 * location on read.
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

/**
 * Cover art embedded in the music file.
 */
public class EmbeddedCoverArtLocation extends DefaultCoverArtLocation implements Serializable {

	private static final Logger LOG = Logger.getLogger(EmbeddedCoverArtLocation.class);

	private static final String URI_FRAGMENT = "coverart";

	private final StorageNode storageNode;

	public EmbeddedCoverArtLocation(StorageNode firstStorageNode) {
		this.storageNode = firstStorageNode;
	}

    /**
     * Serialization writes the proxy instead of this object. The proxy's readResolve then calls
     * the public constructor with the same node.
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

	public static URI embeddedArtUriForMusicFileUri(URI embeddedArtUriForMusicUri) {
		// Example: "file:/music/a.mp3" becomes "file:/music/a.mp3#coverart". The music URI must
		// not already carry a fragment, because a second '#' makes URI.create throw.
		return URI.create(embeddedArtUriForMusicUri.toString() + "#" + URI_FRAGMENT);
	}

	@Override
	public InputStream getInput() throws IOException {

		try {
			// Returns null when the node has no artwork. A node that cannot hold artwork gives an
			// UnsupportedOperationException instead.
			return CoverArtUtils.frontCoverOrFirstArtwork(storageNode)
					.map(new Option.Function<Artwork, InputStream>() {
						@Override
						public InputStream run(Artwork from) {
							return from.openInputStream();
						}
					}).getOrElse((InputStream) null);

		} catch (UnsupportedPropertyRetrievalException e) {
			throw new UnsupportedOperationException("Cover art not supported in " + storageNode.getIdentifer(), e);
		}
	}

	@Override
	public boolean isEmbedded() {
		return true;
	}

	public static boolean isEmbeddedArtUri(URI source) {
		// Matches only an exact "coverart" fragment, which is the form that
		// embeddedArtUriForMusicFileUri produces.
		return source.getFragment() != null && source.getFragment().equals(URI_FRAGMENT);
	}

	public boolean exists() {
		try {
			// Unsupported nodes and read failures are logged at info and reported as not existing.
			return CoverArtUtils.frontCoverOrFirstArtwork(storageNode).populated();
		} catch (UnsupportedPropertyRetrievalException e) {
			LOG.info("Found that " + storageNode + " did not support embedded art when checking if it exists", e);
		} catch (IOException e) {
			LOG.info("Failed to inspect whether" + storageNode + " supports embedded art", e);
		}

		return false;
	}
}
