/*
 * Three shared transformers, for genre, release name and artist name, each returning the node's
 * text content unchanged.
 */
package com.talvolor.bliss.music.info.wikipedia;

public class CommonAlbumInfoTransformers extends TextContentAlbumInfoTransformer {

    public static final AlbumInfoTransformer<String> GENRE = new TextContentAlbumInfoTransformer();
    public static final AlbumInfoTransformer<String> RELEASE_NAME = new TextContentAlbumInfoTransformer();
    public static final AlbumInfoTransformer<String> ARTIST_NAME = new TextContentAlbumInfoTransformer();

    /**
     * Private, so the class only holds the constants.
     */
    private CommonAlbumInfoTransformers() {
    }
}
