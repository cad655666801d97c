/*
 * Holds a release group parsed by JAXB: id, title, and its tags and relations read from wrapped
 * lists.
 */
package com.talvolor.musicbrainz;

import com.google.common.collect.Lists;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "release-group")
public class ReleaseGroup extends Marshallable {

	private String id;
	private String title;
	/**
	 * Lists start empty so the getters give an empty list, not null, when the setter is never
	 * called.
	 */
	private List<Tag> tags = Lists.newArrayList();
	private List<Relation> relations = Lists.newArrayList();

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

	public List<Tag> getTags() {
		return tags;
	}

	/**
	 * The wrapper and element names read a <tag-list> holding repeated <tag> children; relations
	 * are read the same way.
	 */
	@XmlElementWrapper(name = "tag-list")
	@XmlElement(name = "tag")
	public void setTags(List<Tag> tags) {
		this.tags = tags;
	}

	public List<Relation> getRelations() {
		return relations;
	}

	@XmlElementWrapper(name = "relation-list")
	@XmlElement(name = "relation")
	public void setRelations(List<Relation> relations) {
		this.relations = relations;
	}
}
