package com.talvolor.bliss.music.tagged.mapper.model;

import com.talvolor.bliss.music.tagged.Tagged;

/**
 * Told of changes to a tagged model.
 */
public interface TaggedListener {

    void updated(Tagged... tagged);

    void deleted(Tagged... tagged);

    void taggedModelCleared();

    void shutdown();

    void stop();
}
