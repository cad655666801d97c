/*
 * Holds an activity stream and an untagged recognition strategy, then builds a TaggedModel for any
 * tag index by passing all three to TagStoreBackedMusicModel.connectDefault.
 */
package com.talvolor.bliss.music.tagged.mapper;

import com.talvolor.bliss.music.tagged.mapper.model.TagStoreBackedMusicModel;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;
import com.talvolor.bliss.platform.activity.model.ActivityStream;
import com.talvolor.bliss.platform.tagindex.model.TagIndex;
import com.talvolor.bliss.untagged.UntaggedRecognitionStrategy;

/**
 * Makes the tagged model of a tag index, connected so that it follows the index's changes.
 */
public class TaggedModelFactory {

    private final ActivityStream activityStream;
    private final UntaggedRecognitionStrategy recogStrategy;

    /**
     * Private, so instances come only from newMusicModelFactory.
     */
    private TaggedModelFactory(ActivityStream activityStream, UntaggedRecognitionStrategy recogStrategy) {
        this.activityStream = activityStream;
        this.recogStrategy = recogStrategy;
    }

    public static TaggedModelFactory newMusicModelFactory(ActivityStream activityStream,
            UntaggedRecognitionStrategy recogStrategy) {
        return new TaggedModelFactory(activityStream, recogStrategy);
    }

    public TaggedModel backedByTagStore(TagIndex tagIndex) {
        // Each call runs connectDefault again, and the factory keeps no model of its own.
        return TagStoreBackedMusicModel.connectDefault(activityStream, tagIndex, recogStrategy);
    }
}
