/*
 * Adapts a JAudioTagger artwork object to the platform Artwork interface, passing metadata reads
 * straight to the wrapped object and serving image bytes from its in-memory binary data. It also
 * derives the image format from those bytes. The source URI is kept for reporting, and with its
 * fragment removed it identifies the embedded cover art location.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.policy.coverart.lookup.common.EmbeddedCoverArtLocation;
import com.talvolor.util.ImageFormat;
import com.talvolor.util.ImageFormatRecogniser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Logger;

public class JaudioTaggerArtworkAdapter implements Artwork {

	private static final Logger LOG = Logger.getLogger(JaudioTaggerArtworkAdapter.class);
	protected final org.jaudiotagger.tag.images.Artwork wrapped;
	private final URI source;

	public JaudioTaggerArtworkAdapter(org.jaudiotagger.tag.images.Artwork artwork, URI source) {
		wrapped = artwork;
		this.source = source;
	}

	public URI getSource() {
		return source;
	}

	public String getDescription() {
		return wrapped.getDescription();
	}

	public String getMimeType() {
		return wrapped.getMimeType();
	}

	public int getPictureType() {
		return wrapped.getPictureType();
	}

	public String getImageUrl() {
		return wrapped.getImageUrl();
	}

	public boolean isLinked() {
		return wrapped.isLinked();
	}

	/**
	 * Each call wraps the current byte array in a new stream, so callers may open it repeatedly;
	 * null means the artwork carries no binary data.
	 */
	public InputStream openInputStream() {
		byte[] binaryData = wrapped.getBinaryData();
		if (binaryData == null) {
			return null;
		}
		return new ByteArrayInputStream(binaryData);
	}

	/**
	 * Size is the length of the embedded byte array, or 0 when there is none.
	 */
	public long getSizeBytes(HttpClientConfiguration httpConfig) {
		byte[] wrappedBinaryData = wrapped.getBinaryData();
		return wrappedBinaryData != null ? wrappedBinaryData.length : 0;
	}

	/**
	 * With no bytes the format is UNKNOWN; a read failure becomes an unchecked exception, and the
	 * stream is closed in every case.
	 */
	public ImageFormat getImageFormat() {
		InputStream openInputStream = openInputStream();
		if (openInputStream == null) {
			return ImageFormat.UNKNOWN;
		}
		try {
			return ImageFormatRecogniser.recognise(openInputStream);
		} catch (IOException e) {
			throw new RuntimeException("Failed to read image format", e);
		} finally {
			IOUtils.closeQuietly(openInputStream);
		}
	}

	public CoverArtLocation getCoverArtLocation() {
		URI withoutFragment;
		try {
			// Strips a trailing "#fragment", e.g. "file:/m/a.mp3#cover" becomes "file:/m/a.mp3",
			// so the location points at the audio file itself.
			withoutFragment = new URI(StringUtils.removeEnd(source.toString(), "#" + source.getFragment()));
		} catch (URISyntaxException e) {
			throw new RuntimeException("Failed to create URI without fragment for " + source, e);
		}
		return new EmbeddedCoverArtLocation(new JaudioTaggerBasedFactory().createNode(withoutFragment));
	}

	public String toString() {
		// getSizeBytes is given null here because the size comes only from the in-memory bytes.
		return new ToStringBuilder(this)
			.append("source", getSource())
			.append("picture type", getPictureType())
			.append("description", getDescription())
			.append("MIME", getMimeType())
			.append("size bytes", getSizeBytes(null))
			.toString();
	}
}
