/*
 * Wraps a jaudiotagger artwork record as the application's Artwork, paired with the URI it was
 * read from. Most metadata calls pass straight through to the wrapped object. Image bytes are
 * served from its in-memory binary data. The cover art location is rebuilt from the source URI
 * with its fragment removed.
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
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.log4j.Logger;

public class JaudioTaggerArtworkAdapter implements Artwork {
	private static final Logger LOG = Logger.getLogger(JaudioTaggerArtworkAdapter.class);

	protected final org.jaudiotagger.tag.images.Artwork wrapped;
	/**
	 * May carry a fragment that identifies the picture; getCoverArtLocation strips it to get the
	 * URI of the node that holds the image.
	 */
	private final URI source;

	public JaudioTaggerArtworkAdapter(org.jaudiotagger.tag.images.Artwork artwork, URI source) {
		this.wrapped = artwork;
		this.source = source;
	}

	@Override
	public URI getSource() {
		return source;
	}

	@Override
	public String getDescription() {
		return wrapped.getDescription();
	}

	@Override
	public String getMimeType() {
		return wrapped.getMimeType();
	}

	@Override
	public int getPictureType() {
		return wrapped.getPictureType();
	}

	@Override
	public String getImageUrl() {
		return wrapped.getImageUrl();
	}

	@Override
	public boolean isLinked() {
		return wrapped.isLinked();
	}

	@Override
	public InputStream openInputStream() {
		byte[] binaryData = wrapped.getBinaryData();
		// Returns null rather than an empty stream when there are no bytes; getImageFormat and the
		// storage node both test for that null.
		if (binaryData == null) {
			return null;
		}
		return new ByteArrayInputStream(binaryData);
	}

	@Override
	public long getSizeBytes(HttpClientConfiguration httpConfig) {
		byte[] wrappedBinaryData = wrapped.getBinaryData();
		// The HTTP configuration is not used because the bytes are already in memory, and the
		// result is zero when there is no binary data.
		return wrappedBinaryData != null ? wrappedBinaryData.length : 0;
	}

	@Override
	public ImageFormat getImageFormat() {
		InputStream openInputStream = openInputStream();
		try {
			// With no bytes the format is UNKNOWN. A read failure during recognition is rethrown
			// unchecked, and closeQuietly closes the stream in every case, including null.
			return null == openInputStream ? ImageFormat.UNKNOWN : ImageFormatRecogniser.recognise(openInputStream);
		} catch (IOException e) {
			throw new RuntimeException("Failed to read image format", e);
		} finally {
			IOUtils.closeQuietly(openInputStream);
		}
	}

	@Override
	public CoverArtLocation getCoverArtLocation() {
		URI withoutFragment;
		try {
			// For source file:/m/a.mp3#2 the fragment is 2, so the trailing #2 is removed, giving
			// file:/m/a.mp3. With no fragment the suffix becomes #null, which normally does not
			// match, so the URI is left unchanged.
			withoutFragment = new URI(StringUtils.removeEnd(source.toString(), "#" + source.getFragment()));
		} catch (URISyntaxException e) {
			throw new RuntimeException("Failed to create URI without fragment for " + source, e);
		}
		return new EmbeddedCoverArtLocation(new JaudioTaggerBasedFactory().createNode(withoutFragment));
	}

	@Override
	public String toString() {
		// Passes null as the HTTP configuration, which getSizeBytes ignores.
		return new ToStringBuilder(this)
				.append("source", getSource())
				.append("picture type", getPictureType())
				.append("description", getDescription())
				.append("MIME", getMimeType())
				.append("size bytes", getSizeBytes(null))
				.toString();
	}
}
