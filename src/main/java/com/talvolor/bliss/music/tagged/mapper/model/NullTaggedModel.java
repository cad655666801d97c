package com.talvolor.bliss.music.tagged.mapper.model;

/**
 * Tagged model of no storage nodes: every mapper finds nothing, and listeners are never told of
 * anything.
 */
public class NullTaggedModel extends ListeningUnsupportedMusicModel {

    public NullTaggedModel() {
        super(EmptyTagStore.INSTANCE);
    }

    @Override
    public void addModelListener(TaggedListener listener) {
        // Nothing ever changes.
    }
}
