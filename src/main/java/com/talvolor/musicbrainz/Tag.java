package com.talvolor.musicbrainz;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A folksonomy tag with the number of users who gave it.
 */
@XmlRootElement(name = "tag")
public class Tag {

	private String count;
	private String name;

	/**
	 * The raw count attribute; callers parse it.
	 */
	public String getCount() {
		return count;
	}

	@XmlAttribute
	public void setCount(String count) {
		this.count = count;
	}

	public String getName() {
		return name;
	}

	@XmlElement
	public void setName(String name) {
		this.name = name;
	}
}
