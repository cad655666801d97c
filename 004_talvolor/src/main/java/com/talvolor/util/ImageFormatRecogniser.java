package com.talvolor.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Tells an image's format from the signature bytes at its start.
 */
public class ImageFormatRecogniser {

	private static final int SIGNATURE_LENGTH = 8;

	/**
	 * Reads the first bytes of the stream (resetting it afterwards when it supports mark) and
	 * gives UNKNOWN when they match no known format.
	 */
	public static ImageFormat recognise(InputStream is) throws IOException {
		byte[] header = new byte[SIGNATURE_LENGTH];
		boolean marked = is.markSupported();
		if (marked) {
			is.mark(SIGNATURE_LENGTH);
		}
		int read = 0;
		try {
			while (read < SIGNATURE_LENGTH) {
				int count = is.read(header, read, SIGNATURE_LENGTH - read);
				if (count < 0) {
					break;
				}
				read += count;
			}
		} finally {
			if (marked) {
				is.reset();
			}
		}
		return recognise(header, read);
	}

	private static ImageFormat recognise(byte[] h, int length) {
		if (length >= 3 && u(h[0]) == 0xFF && u(h[1]) == 0xD8 && u(h[2]) == 0xFF) {
			return ImageFormat.JPG;
		}
		if (length >= 8 && u(h[0]) == 0x89 && h[1] == 'P' && h[2] == 'N' && h[3] == 'G' && h[4] == 0x0D
				&& h[5] == 0x0A && h[6] == 0x1A && h[7] == 0x0A) {
			return ImageFormat.PNG;
		}
		if (length >= 6 && h[0] == 'G' && h[1] == 'I' && h[2] == 'F' && h[3] == '8' && (h[4] == '7' || h[4] == '9')
				&& h[5] == 'a') {
			return ImageFormat.GIF;
		}
		if (length >= 2 && h[0] == 'B' && h[1] == 'M') {
			return ImageFormat.BMP;
		}
		return ImageFormat.UNKNOWN;
	}

	private static int u(byte b) {
		return b & 0xFF;
	}
}
