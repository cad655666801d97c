package com.talvolor.musicbrainz;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A link from an entity to another one, such as a URL of the given type (discogs, wikipedia...).
 */
@XmlRootElement(name = "relation")
public class Relation {

	private String type;

	public String getType() {
		return type;
	}

	@XmlAttribute
	public void setType(String type) {
		this.type = type;
	}
}
