package com.talvolor.musicbrainz;

import org.w3c.dom.Node;

/**
 * Builds a model object from a DOM node.
 */

public abstract class ModelObjectBuilder<T> {

	protected final Node node;

	/**
	 * Holds the source node for subclasses. create() builds the object from it.
	 */
	public ModelObjectBuilder(Node node) {
		this.node = node;
	}

	public abstract T create();
}
