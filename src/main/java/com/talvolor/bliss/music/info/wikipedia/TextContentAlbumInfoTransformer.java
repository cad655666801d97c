package com.talvolor.bliss.music.info.wikipedia;

import org.w3c.dom.Node;

public class TextContentAlbumInfoTransformer implements AlbumInfoTransformer<String> {
    /**
     * Returns the text content of the node without any transformation
     */
    @Override
    public String transform(Node release) {
        return getPropertyValue(release);
    }

    /**
     * This is an overridable hook: transform always delegates here, so subclasses change the
     * extraction only.
     */
    protected String getPropertyValue(Node release) {
        return release.getTextContent();
    }
}
