package com.talvolor.bliss.music.policy.tagsync.sync;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.platform.model.Platform;

/**
 * What a sync evaluator assesses: an album, on the platform that can look its release up.
 */
public class SyncAssessmentInput {

    public final Album album;
    public final Platform platform;

    public SyncAssessmentInput(final Album album, final Platform platform) {
        this.album = album;
        this.platform = platform;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + album + "]";
    }
}
