/*
 * Converts a SPARQL literal node into a typed album property value.
 */
package com.talvolor.bliss.music.info.wikipedia;

import org.w3c.dom.Node;

interface AlbumInfoTransformer<T> {
    T transform(Node release);
}
