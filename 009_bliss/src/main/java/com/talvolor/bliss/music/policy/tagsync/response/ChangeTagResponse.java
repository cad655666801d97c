/*
 * Describes a response that writes a new tag value across a group of storage nodes, inheriting the
 * write from SetTagResponse and adding the value being replaced so that the description shows both
 * the old and new values. The four constructors all lead to the last one. When an album is given,
 * its storage nodes are used, and when no descriptor is given it defaults to none.
 */
package com.talvolor.bliss.music.policy.tagsync.response;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.policy.tagsync.model.SetTagResponse;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.util.Option;

import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * A response which sets a tag in a collection of storage nodes to a new value,
 * describing the original value being replaced.
 * 
 */
public class ChangeTagResponse extends SetTagResponse {

	private static final Logger LOG = Logger.getLogger(ChangeTagResponse.class);

    private final String original;

    public ChangeTagResponse(final Album album, String original,
        final Tag tag, final String expected) {
		this(Option.<String>none(), album, original, tag, expected);
	}
    
	public ChangeTagResponse(final Option<String> descriptor, final Album album,
            String original, final Tag tag, final String expected) {
        this(descriptor, album.getStorageNodes(), original, tag, expected);
    }
	
	public ChangeTagResponse(Collection<? extends StorageNode> collection,
            String original,  Tag tag, String expected) {
	    this(Option.<String>none(), collection, original, tag, expected);
	}

	public ChangeTagResponse(Option<String> descriptor,
            Collection<? extends StorageNode> collection, String original,
            Tag tag, String expected) {
	    super(descriptor, collection, tag, expected);
        this.original = original;
	}

	@Override
	public String getDescription() {
		// Assumes the superclass set up a ChangerToConstant, since any other changer makes this
		// cast throw ClassCastException. The tag, the new constant and the filenames come from the
		// changer, and only the old value comes from this class, giving text shaped like: Change
		// <tag> from "<original>" to "<constant>" in <filenames>.
		ChangerToConstant changer = (ChangerToConstant) super.changer;
		return new StringBuilder("Change ")
			.append(changer.tag).append(" from \"")
			.append(original).append("\" to \"")
			.append(changer.constant).append("\" in ")
			.append(changer.getFilenames()).toString();
	}
}
