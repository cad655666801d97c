/*
 * JAXB-bound artist-credit element that keeps one NameCredit for each name-credit child.
 */
package com.talvolor.musicbrainz;

import com.google.common.collect.Lists;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "artist-credit")
public class ArtistCredit {

	/**
	 * Starts empty, so a newly built credit reports no names rather than null.
	 */
	private List<NameCredit> nameCredits = Lists.newArrayList();

	public List<NameCredit> getNameCredits() {
		return nameCredits;
	}

	@XmlElement(name = "name-credit")
	public void setNameCredits(List<NameCredit> nameCredits) {
		this.nameCredits = nameCredits;
	}
}
