package com.talvolor.musicbrainz;

import com.talvolor.util.DefaultNamespaceContext;
import com.google.common.collect.ImmutableMap;

import javax.xml.namespace.NamespaceContext;

public class MusicBrainzAndTalvolorNamespaceContext {

	/**
	 * Prefixes for XPath: pre is the MusicBrainz main namespace, ext the extension namespace, plus
	 * talvolor.
	 */
	public static NamespaceContext INSTANCE = new DefaultNamespaceContext(ImmutableMap.of(
			"pre", "http://musicbrainz.org/ns/mmd-2.0#",
			"ext", "http://musicbrainz.org/ns/ext-2.0#",
			TalvolorNamespaceContext.PREFIX, TalvolorNamespaceContext.URI));

}
