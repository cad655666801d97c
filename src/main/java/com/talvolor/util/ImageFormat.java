package com.talvolor.util;

import java.util.Set;

import com.google.common.collect.Sets;

/**
 * The image formats that cover art can take. UNKNOWN stands for data that is none of them.
 */
public enum ImageFormat {
	JPG("image/jpeg", "jpg"),
	PNG("image/png", "png"),
	GIF("image/gif", "gif"),
	BMP("image/bmp", "bmp"),
	UNKNOWN("application/octet-stream", "");

	/**
	 * Every format but UNKNOWN.
	 */
	public static final Set<ImageFormat> ACTUAL_FORMATS = Sets.immutableEnumSet(JPG, PNG, GIF, BMP);

	private final String mimeType;
	private final String suggestedFileExtension;

	private ImageFormat(String mimeType, String suggestedFileExtension) {
		this.mimeType = mimeType;
		this.suggestedFileExtension = suggestedFileExtension;
	}

	public String getMimeType() {
		return mimeType;
	}

	/**
	 * The file extension without its dot; it is also the ImageIO writer name of the format.
	 */
	public String getSuggestedFileExtension() {
		return suggestedFileExtension;
	}
}
