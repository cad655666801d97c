/*
 * JAXB-bound track element. Its title, position, number and length are plain strings, and it holds
 * a nested Recording.
 */
package com.talvolor.musicbrainz;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "track")
public class Track {

	private String title;
	/**
	 * Position, number and length are kept as raw strings with no numeric parsing, so a number
	 * such as "A1" survives as it is.
	 */
	private String position;
	private String number;
	private String length;
	/**
	 * Filled from a nested recording element.
	 */
	private Recording recording;

	public String getPosition() {
		return position;
	}

	@XmlElement
	public void setPosition(String position) {
		this.position = position;
	}

	public String getNumber() {
		return number;
	}

	@XmlElement
	public void setNumber(String number) {
		this.number = number;
	}

	public String getLength() {
		return length;
	}

	@XmlElement
	public void setLength(String length) {
		this.length = length;
	}

	public Recording getRecording() {
		return recording;
	}

	@XmlElement
	public void setRecording(Recording recording) {
		this.recording = recording;
	}

	public String getTitle() {
		return title;
	}

	@XmlElement
	public void setTitle(String title) {
		this.title = title;
	}
}
