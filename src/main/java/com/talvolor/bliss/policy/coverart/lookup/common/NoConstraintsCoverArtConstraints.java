/*
 * Constraints that accept every artwork and every image, shared through a single instance.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.bliss.music.policy.EvaluationParameters;
import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.DefaultCoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.ImageInfo;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class NoConstraintsCoverArtConstraints extends DefaultCoverArtConstraints implements Serializable {
    public static final CoverArtConstraints INSTANCE = new NoConstraintsCoverArtConstraints();

    protected NoConstraintsCoverArtConstraints() {
    }

    /**
     * Deserialisation hands back INSTANCE instead of a fresh object, so identity checks against
     * INSTANCE still hold after a serialisation round trip.
     */
    private Object readResolve() throws ObjectStreamException {
        return INSTANCE;
    }

    /**
     * The answer is the same whatever the artwork is.
     */
    @Override
    public boolean complies(Artwork art) {
        return true;
    }

    @Override
    public boolean complies(ImageInfo image, EvaluationParameters evalParams) {
        return true;
    }
}
