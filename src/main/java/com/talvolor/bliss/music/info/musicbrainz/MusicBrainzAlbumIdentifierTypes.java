/*
 * Identifier type under which an album's MusicBrainz disc id is stored and looked up.
 */
package com.talvolor.bliss.music.info.musicbrainz;

import com.talvolor.bliss.model.AlbumIdentifier;

public class MusicBrainzAlbumIdentifierTypes {

    public static final AlbumIdentifier.Type DISC_ID = new AlbumIdentifier.Type() {};

}
