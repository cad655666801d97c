package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;

/**
 * Denotes an Album that cannot be enforced until it is made enforceable
 */
public interface UnenforceableAlbum extends Album {
    /**
     * Returns an enforceable Album to use in place of this one.
     */
    Album makeEnforceable();
}
