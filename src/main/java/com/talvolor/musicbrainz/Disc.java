/*
 * Binds a disc element's id attribute through JAXB setter annotations.
 */
package com.talvolor.musicbrainz;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "disc")
public class Disc {

	private String id;

	public String getId() {
		return id;
	}

	@XmlAttribute
	public void setId(String id) {
		this.id = id;
	}
}
