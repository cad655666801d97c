package com.talvolor.musicbrainz;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * What the Cover Art Archive holds for a release.
 */
@XmlRootElement(name = "cover-art-archive")
public class CoverArtArchive {

	private boolean front;

	/**
	 * True when the archive has a front cover image for the release.
	 */
	public boolean isFront() {
		return front;
	}

	@XmlElement
	public void setFront(boolean front) {
		this.front = front;
	}
}
