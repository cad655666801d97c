package com.talvolor.bliss.music.policy.tagsync.allowablegenres;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.policy.tagsync.response.ChangeTagResponse;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.util.Option;

import java.io.Serializable;

/**
 * Replaces a disallowed genre with the allowed genre it most likely belongs to, e.g. "Euro Techno"
 * with "Electronic".
 */
public class MostLikelyChangeGenreResponse extends ChangeTagResponse implements Serializable {

    public static final String RESPONSE_DESCRIPTOR_MOST_LIKELY_GENRE = "MostLikelyGenre";

    public MostLikelyChangeGenreResponse(final Album album, final String disallowed, final Tag tag, final String suggested) {
        super(Option.some(RESPONSE_DESCRIPTOR_MOST_LIKELY_GENRE), album, disallowed, tag, suggested);
    }

    /**
     * Rated above the plain replacements with each allowed genre.
     */
    @Override
    public double getProbability() {
        return 0.9;
    }
}
