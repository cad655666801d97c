/*
 * JAXB-bound medium element holding a position, a format and two wrapped lists: discs from
 * disc-list and tracks from track-list. Both lists start empty.
 */
package com.talvolor.musicbrainz;

import com.google.common.collect.Lists;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "medium")
public class Medium {

	private String position;
	private String format;
	private List<Disc> discs = Lists.newArrayList();
	private List<Track> tracks = Lists.newArrayList();

	public String getPosition() {
		return position;
	}

	/**
	 * Position and format carry no annotations, so they map by their property names.
	 */
	public void setPosition(String position) {
		this.position = position;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public List<Disc> getDiscs() {
		return discs;
	}

	/**
	 * Disc elements are read from inside a disc-list wrapper rather than directly under medium.
	 */
	@XmlElementWrapper(name = "disc-list")
	@XmlElement(name = "disc")
	public void setDiscs(List<Disc> discs) {
		this.discs = discs;
	}

	public List<Track> getTracks() {
		return tracks;
	}

	/**
	 * Track elements are read from inside the track-list wrapper, and each becomes a Track.
	 */
	@XmlElementWrapper(name = "track-list")
	@XmlElement(name = "track")
	public void setTracks(List<Track> tracks) {
		this.tracks = tracks;
	}
}
