/*
 * Holds a recording parsed by JAXB: its id attribute and its title and artist-credit child
 * elements, bound through annotated setters.
 */
package com.talvolor.musicbrainz;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "recording")
public class Recording {

	private String id;
	private String title;
	private ArtistCredit artistCredit;

	public String getId() {
		return id;
	}

	@XmlAttribute
	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	@XmlElement
	public void setTitle(String title) {
		this.title = title;
	}

	public ArtistCredit getArtistCredit() {
		return artistCredit;
	}

	/**
	 * The XML element name is hyphenated, so it is given explicitly instead of being derived from
	 * the property.
	 */
	@XmlElement(name = "artist-credit")
	public void setArtistCredit(ArtistCredit artistCredit) {
		this.artistCredit = artistCredit;
	}
}
