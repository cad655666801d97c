/*
 * Gives model objects a node() method that marshals the instance to a DOM node through JaxbUtils.
 */
package com.talvolor.musicbrainz;

import com.talvolor.musicbrainz.query.JaxbUtils;

import org.w3c.dom.Node;

abstract class Marshallable {

	public Node node() {
		return JaxbUtils.marshall(this);
	}
}
