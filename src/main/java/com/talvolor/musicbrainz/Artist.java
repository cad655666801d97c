/*
 * JAXB-bound artist element. The annotations sit on the setters, so unmarshalling fills the three
 * string fields through them. Extending Marshallable lets an instance be turned back into a DOM
 * node.
 */
package com.talvolor.musicbrainz;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Artist extends Marshallable {

	private String name;
	private String sortName;
	private String disambiguation;

	public String getName() {
		return name;
	}

	@XmlElement
	public void setName(String name) {
		this.name = name;
	}

	public String getSortName() {
		return sortName;
	}

	/**
	 * The XML element is sort-name, which is not a valid Java property name, so the name is given
	 * explicitly.
	 */
	@XmlElement(name = "sort-name")
	public void setSortName(String sortName) {
		this.sortName = sortName;
	}

	public String getDisambiguation() {
		return disambiguation;
	}

	@XmlElement
	public void setDisambiguation(String disambiguation) {
		this.disambiguation = disambiguation;
	}
}
