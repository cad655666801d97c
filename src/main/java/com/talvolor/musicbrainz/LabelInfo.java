/*
 * JAXB-bound label-info element that keeps only the catalog number. By JAXB's default, other
 * children of the element are ignored when unmarshalling.
 */
package com.talvolor.musicbrainz;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "label-info")
public class LabelInfo {

	private String catalogNumber;

	public String getCatalogNumber() {
		return catalogNumber;
	}

	@XmlElement(name = "catalog-number")
	public void setCatalogNumber(String catalogNumber) {
		this.catalogNumber = catalogNumber;
	}
}
