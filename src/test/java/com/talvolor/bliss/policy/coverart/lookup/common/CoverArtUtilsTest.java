/*
 * Checks that CoverArtUtils.canBeRead closes every stream it opens. The location under test serves
 * a real PNG from memory and records, per getInput call, whether that call's stream was later
 * closed.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

public class CoverArtUtilsTest {

	/**
	 * An in-memory PNG that records every stream it hands out, so a test can see which were closed.
	 */
	private static class RecordingLocation extends AbstractCoverArtLocation {
		private final byte[] image;
		/**
		 * Holds one entry per getInput call, in call order. An entry is false until that call's
		 * stream is closed.
		 */
		final List<Boolean> closed = new ArrayList<Boolean>();

		RecordingLocation(byte[] image) {
			this.image = image;
		}

		@Override
		public InputStream getInput() throws IOException {
			// The index is taken before the entry is added, so each stream updates only its own
			// entry. For example, the third call gets index 2.
			final int index = closed.size();
			closed.add(false);
			return new ByteArrayInputStream(image) {
				@Override
				public void close() throws IOException {
					closed.set(index, true);
					super.close();
				}
			};
		}

		@Override
		public String getMimeType() throws IOException {
			return "image/png";
		}

		@Override
		public URI getIdentifier() {
			return URI.create("memory:cover.png");
		}

		@Override
		public boolean isEmbedded() {
			return false;
		}

		@Override
		public boolean exists() {
			return true;
		}
	}

	@Test
	public void canBeReadClosesTheStreamItOpens() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A real 10×10 RGB PNG, so the image can actually be decoded.
		ImageIO.write(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB), "png", png);
		RecordingLocation location = new RecordingLocation(png.toByteArray());

		assertTrue(CoverArtUtils.canBeRead(location));
		// The list's text is the failure message; for example, [true, false] means the second
		// stream was left open.
		assertTrue(location.closed.toString(), !location.closed.contains(false));
	}
}
