/*
 * JAXB-bound name-credit element that wraps a single artist. ArtistCredit holds a list of these.
 */
package com.talvolor.musicbrainz;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "name-credit")
public class NameCredit {

	private Artist artist;

	public Artist getArtist() {
		return artist;
	}

	@XmlElement
	public void setArtist(Artist artist) {
		this.artist = artist;
	}
}
