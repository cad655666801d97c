package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.music.tagged.Tagged;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;

import java.io.Serializable;

/**
 * A tagged item together with the tagged model that it is read through.
 */
class TagStoreFacadeData<T extends Tagged> implements Serializable {
	private static final long serialVersionUID = 1L;

	private final TaggedModel taggedModel;
	private final T tagged;

	TagStoreFacadeData(TaggedModel taggedModel, T tagged) {
		this.taggedModel = taggedModel;
		this.tagged = tagged;
	}

	TaggedModel getTaggedModel() {
		return taggedModel;
	}

	T getTagged() {
		return tagged;
	}
}
