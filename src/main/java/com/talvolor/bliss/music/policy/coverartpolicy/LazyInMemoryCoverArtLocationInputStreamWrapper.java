/*
 * Wraps another CoverArtLocation and reads its input once into a byte array held through a
 * SoftReference. getInput, getSizeInBytes and imageFormat are then served from that array, while
 * the other getters delegate straight to the wrapped item. If the garbage collector clears the
 * array, the next read fetches the wrapped input again.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.util.ImageFormat;
import com.talvolor.util.ImageFormatRecogniser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URI;

import org.apache.commons.io.IOUtils;

/**
 * A Lazy wrapping implementation of a {@link CoverArtLocation} that will cache the bytes from the input stream in a SoftReference.
 */
public class LazyInMemoryCoverArtLocationInputStreamWrapper implements CoverArtLocation {

	final CoverArtLocation item;
	/**
	 * Starts out referring to null, so the first read always goes to the wrapped item.
	 */
	SoftReference<byte[]> coverArtLocationCache = new SoftReference<byte[]>(null);

	public LazyInMemoryCoverArtLocationInputStreamWrapper(CoverArtLocation item) {
		this.item = item;
	}

	@Override
	public InputStream getInput() throws IOException {
		// Each call gets a fresh stream over the same cached array, so callers may read the
		// content repeatedly.
		return new ByteArrayInputStream(getInputAsByteArray());
	}

	@Override
	public String getMimeType() throws IOException {
		return item.getMimeType();
	}

	@Override
	public URI getIdentifier() {
		return item.getIdentifier();
	}

	@Override
	public boolean isEmbedded() {
		return item.isEmbedded();
	}

	@Override
	public boolean exists() {
		return item.exists();
	}

	@Override
	public ImageFormat imageFormat() throws IOException {
		return ImageFormatRecogniser.recognise(getInput());
	}

	/**
	 * If the content is not in content cache, populates it.
	 * 
	 * @return
	 * @throws IOException
	 */
	@Override
	public long getSizeInBytes() throws IOException {
		// The whole content is loaded just to measure it; for example, a 40,000-byte image returns
		// 40000.
		return getInputAsByteArray().length;
	}

	@Override
	public int getWidth() throws IOException {
		return item.getWidth();
	}

	@Override
	public int getHeight() throws IOException {
		return item.getHeight();
	}

	private byte[] getInputAsByteArray() throws IOException {
		byte[] coverArtLocationBytes = coverArtLocationCache.get();
		if (coverArtLocationBytes != null) {
			return coverArtLocationBytes;
		}
		InputStream inputStream = null;
		try {
			inputStream = item.getInput();
			coverArtLocationBytes = IOUtils.toByteArray(inputStream);
			// The reference is replaced rather than reused, because a SoftReference's target
			// cannot be reset.
			coverArtLocationCache = new SoftReference<byte[]>(coverArtLocationBytes);
			return coverArtLocationBytes;
		} finally {
			// Closed whether or not the copy succeeds. On failure the cache stays empty and the
			// exception propagates.
			IOUtils.closeQuietly(inputStream);
		}
	}

}
