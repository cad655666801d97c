/*
 * A constraint that accepts every artwork and image info. INSTANCE is the shared instance.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.bliss.music.info.ImageInfo;
import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.DefaultCoverArtConstraints;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class NoConstraintsCoverArtConstraints extends DefaultCoverArtConstraints implements Serializable {

	public static final CoverArtConstraints INSTANCE = new NoConstraintsCoverArtConstraints();

	protected NoConstraintsCoverArtConstraints() {
	}

    /**
     * Deserialized copies resolve to INSTANCE, so only one shared instance stays in use after
     * reading.
     */
    private Object readResolve() throws ObjectStreamException {
        return INSTANCE;
    }

	@Override
	public boolean complies(Artwork art) {
		return true;
	}

	@Override
	public boolean complies(ImageInfo image) {
		return true;
	}

}
