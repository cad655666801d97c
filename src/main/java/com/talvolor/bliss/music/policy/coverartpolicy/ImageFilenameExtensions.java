package com.talvolor.bliss.music.policy.coverartpolicy;

/**
 * File name extensions of the image files cover art is saved as.
 */
public enum ImageFilenameExtensions {
	JPG("jpg"), JPEG("jpeg"), PNG("png"), GIF("gif"), BMP("bmp");

	private final String extension;

	ImageFilenameExtensions(final String extension) {
		this.extension = extension;
	}

	public String getExtension() {
		return extension;
	}

	/**
	 * Every extension, lower case and without the dot.
	 */
	public static String[] allNames() {
		final ImageFilenameExtensions[] values = values();
		final String[] names = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			names[i] = values[i].extension;
		}
		return names;
	}
}
