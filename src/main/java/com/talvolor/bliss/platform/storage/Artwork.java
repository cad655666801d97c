package com.talvolor.bliss.platform.storage;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.util.ImageFormat;

import java.io.InputStream;
import java.net.URI;

/**
 * One picture held by, or to be stored in, a storage node.
 */
public interface Artwork {

	URI getSource();

	String getDescription();

	String getMimeType();

	int getPictureType();

	String getImageUrl();

	boolean isLinked();

	/**
	 * Null when there is no image data.
	 */
	InputStream openInputStream();

	long getSizeBytes(HttpClientConfiguration httpConfig) throws CoverArtException;

	ImageFormat getImageFormat();

	CoverArtLocation getCoverArtLocation();
}
