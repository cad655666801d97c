/*
 * JAXB-bound release element. It holds scalar strings, a nested release group, artist credit and
 * cover-art info, plus three wrapped lists: relations, mediums and label info. The annotations sit
 * on the setters, so unmarshalling fills the fields through them. getUri derives the lookup URI
 * from the id, and node() from Marshallable marshals the release back to DOM.
 */
package com.talvolor.musicbrainz;

import com.google.common.collect.Lists;

import java.net.URI;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "release")
public class Release extends Marshallable {

	private static final Logger LOG = Logger.getLogger(Release.class.getName());

	private String id;
	private String title;
	private String status;
	private String date;
	private String barcode;
	private String asin;
	private ReleaseGroup releaseGroup;
	/**
	 * The lists start empty, so a release without wrapper elements still returns lists rather than
	 * null.
	 */
	private List<Relation> relations = Lists.newArrayList();
	private List<Medium> mediums = Lists.newArrayList();
	private List<LabelInfo> labelInfo = Lists.newArrayList();
	private ArtistCredit artistCredit;
	private CoverArtArchive coverArtArchive;

	/**
	 * Not stored; it is rebuilt from id on each call. An id of "abc" gives LOOKUP_ENDPOINT +
	 * "release/abc", and a null id gives a path ending in release/null.
	 */
	public URI getUri() {
		return Releases.releaseEndpoint(this.id);
	}

	public String getId() {
		return id;
	}

	/**
	 * The id is read from an attribute of the release element, not from a child element.
	 */
	@XmlAttribute
	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	@XmlElement
	public void setAsin(String asin) {
		this.asin = asin;
	}

	public String getAsin() {
		return asin;
	}

	@XmlElement
	public void setTitle(String title) {
		this.title = title;
	}

	public String getStatus() {
		return status;
	}

	@XmlElement
	public void setStatus(String status) {
		this.status = status;
	}

	public String getBarcode() {
		return barcode;
	}

	@XmlElement
	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public String getDate() {
		return date;
	}

	@XmlElement
	public void setDate(String date) {
		this.date = date;
	}

	public List<Relation> getRelations() {
		return relations;
	}

	/**
	 * Relation elements sit inside a relation-list wrapper. The medium-list and label-info-list
	 * wrappers below follow the same pattern.
	 */
	@XmlElementWrapper(name = "relation-list")
	@XmlElement(name = "relation")
	public void setRelations(List<Relation> relations) {
		this.relations = relations;
	}

	public List<Medium> getMediums() {
		return mediums;
	}

	@XmlElementWrapper(name = "medium-list")
	@XmlElement(name = "medium")
	public void setMediums(List<Medium> mediums) {
		this.mediums = mediums;
	}

	public ReleaseGroup getReleaseGroup() {
		return releaseGroup;
	}

	/**
	 * The element names for the release group, artist credit and cover art are hyphenated, so each
	 * is given explicitly.
	 */
	@XmlElement(name = "release-group")
	public void setReleaseGroup(ReleaseGroup releaseGroup) {
		this.releaseGroup = releaseGroup;
	}

	public ArtistCredit getArtistCredit() {
		return artistCredit;
	}

	@XmlElement(name = "artist-credit")
	public void setArtistCredit(ArtistCredit artistCredit) {
		this.artistCredit = artistCredit;
	}

	public List<LabelInfo> getLabelInfo() {
		return labelInfo;
	}

	@XmlElementWrapper(name = "label-info-list")
	@XmlElement(name = "label-info")
	public void setLabelInfo(List<LabelInfo> labelInfo) {
		this.labelInfo = labelInfo;
	}

	public CoverArtArchive getCoverArtArchive() {
		return coverArtArchive;
	}

	@XmlElement(name = "cover-art-archive")
	public void setCoverArtArchive(CoverArtArchive coverArtArchive) {
		this.coverArtArchive = coverArtArchive;
	}

}
