/*
 * A constraint that holds a minimum score for callers to read through getMinimumScore. Neither
 * complies method uses it, so both accept everything. Serialization writes a proxy that holds only
 * the score.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.bliss.music.info.ImageInfo;
import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.policy.coverart.lookup.DefaultCoverArtConstraints;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;

public class MinimumScoreConstraints extends DefaultCoverArtConstraints implements Serializable {

	private final double minimumScore;

	/**
	 * Package-private, so only code in this package can create one. Deserialization goes through
	 * the proxy's readResolve.
	 */
	MinimumScoreConstraints(double minimumScore) {
		this.minimumScore = minimumScore;
	}

    /**
     * Only minimumScore is written, through the proxy, and it is restored with the package-private
     * constructor.
     */
    private Object writeReplace() throws ObjectStreamException {
        return new MinimumScoreConstraintsSerialisationProxy(minimumScore);
    }

    private static final class MinimumScoreConstraintsSerialisationProxy implements Serializable {

        private final double minimumScore;

        public MinimumScoreConstraintsSerialisationProxy(double minimumScore) {
            this.minimumScore = minimumScore;
        }

        private Object readResolve() throws ObjectStreamException {
            return new MinimumScoreConstraints(this.minimumScore);
        }
    }

	@Override
	public boolean complies(Artwork art) throws IOException {
		return true;
	}

	@Override
	public boolean complies(ImageInfo image) {
		return true;
	}

	/**
	 * @return the minimum score
	 */
	public double getMinimumScore() {
		return minimumScore;
	}

}
