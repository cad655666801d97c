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

	private static ImageFormat recognise(byte[] header, int length) {
		if (length >= 3 && unsigned(header[0]) == 0xFF && unsigned(header[1]) == 0xD8 && unsigned(header[2]) == 0xFF) {
			return ImageFormat.JPG;
		}
		if (length >= 8 && unsigned(header[0]) == 0x89 && header[1] == 'P' && header[2] == 'N' && header[3] == 'G' && header[4] == 0x0D
				&& header[5] == 0x0A && header[6] == 0x1A && header[7] == 0x0A) {
			return ImageFormat.PNG;
		}
		if (length >= 6 && header[0] == 'G' && header[1] == 'I' && header[2] == 'F' && header[3] == '8' && (header[4] == '7' || header[4] == '9')
				&& header[5] == 'a') {
			return ImageFormat.GIF;
		}
		if (length >= 2 && header[0] == 'B' && header[1] == 'M') {
			return ImageFormat.BMP;
		}
		return ImageFormat.UNKNOWN;
	}

	private static int unsigned(byte b) {
		return b & 0xFF;
	}
}
