/*
 * Describes a tag change on a set of storage nodes from a known original value to an expected
 * value. Every constructor funnels into the four-argument one, which defaults the descriptor to
 * none when absent and takes an album's storage nodes when an album is given. The description text
 * is built from the changer held by the superclass together with the original value kept here.
 */
package com.talvolor.bliss.music.policy.tagsync.response;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.policy.tagsync.model.SetTagResponse;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.util.Option;
import com.google.common.base.Optional;

import java.util.Collection;

public class ChangeTagResponse extends SetTagResponse {

    /**
     * Value the tag held before the change; used only in the description text.
     */
    private final String original;

    public ChangeTagResponse(Album album, String original, Tag tag, String expected) {
        this(Option.<String>none(), album, original, tag, expected);
    }

    public ChangeTagResponse(Option<String> descriptor, Album album, String original, Tag tag, String expected) {
        this(descriptor, album.getStorageNodes(), original, tag, expected);
    }

    public ChangeTagResponse(Collection<? extends StorageNode> collection, String original, Tag tag, String expected) {
        this(Option.<String>none(), collection, original, tag, expected);
    }

    public ChangeTagResponse(Option<String> descriptor, Collection<? extends StorageNode> collection, String original, Tag tag, String expected) {
        // The raw Collection cast passes the wildcard-typed collection to the superclass, and an
        // absent Optional fills the superclass's last argument.
        super(descriptor, (Collection) collection, tag, expected, Optional.absent());
        this.original = original;
    }

    @Override
    public String getDescription() {
        // Depends on the superclass having set its changer to a ChangerToConstant; any other
        // changer type makes this cast throw ClassCastException. For example, it yields: Change
        // <tag> from "Foo" to "Bar" in <filenames>.
        ChangerToConstant changer = (ChangerToConstant) super.changer;
        return "Change " + changer.tag + " from \"" + original + "\" to \"" + changer.constant + "\" in " + changer.getFilenames();
    }
}
