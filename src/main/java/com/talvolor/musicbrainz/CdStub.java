package com.talvolor.musicbrainz;

import com.google.common.collect.Lists;

import java.net.URI;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A CD stub: the title, artist and tracks that a user entered for a disc id that has no release.
 */
@XmlRootElement(name = "cdstub")
public class CdStub extends Marshallable {

	private String id;
	private String title;
	private String artist;
	private String barcode;
	private List<Track> tracks = Lists.newArrayList();

	/**
	 * The disc id lookup that gives this stub.
	 */
	public URI getUri() {
		return CdStubs.cdStubEndpoint(this.id);
	}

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

	public String getArtist() {
		return artist;
	}

	@XmlElement
	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getBarcode() {
		return barcode;
	}

	@XmlElement
	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public List<Track> getTracks() {
		return tracks;
	}

	@XmlElementWrapper(name = "track-list")
	@XmlElement(name = "track")
	public void setTracks(List<Track> tracks) {
		this.tracks = tracks;
	}
}
