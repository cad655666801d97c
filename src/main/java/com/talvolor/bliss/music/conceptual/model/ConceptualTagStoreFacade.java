/*
 * Base for wrappers that pair one tagged item with the TaggedModel it belongs to. Subclasses reach
 * the item through getTagged, and callers can reach the model.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.music.tagged.Tagged;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;

abstract class ConceptualTagStoreFacade<T extends Tagged> {

    private final T tagged;
    private final TaggedModel model;

    public ConceptualTagStoreFacade(TaggedModel model, T tagged) {
        // Only the tagged item is checked; a null model is accepted and later returned as is by
        // getTaggedModel.
        if (tagged == null) {
            throw new NullPointerException("Tagged cannot be null");
        }

        this.tagged = tagged;
        this.model = model;
    }

    protected T getTagged() {
        return tagged;
    }

    public TaggedModel getTaggedModel() {
        return model;
    }

}
