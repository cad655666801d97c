/*
 * Common base for MusicBrainz album select sets. It fixes the query context type and supplies the
 * starting context from XmlHttpQueryContexts, leaving query construction to subclasses such as the
 * monolithic set.
 */
package com.talvolor.bliss.music.info.musicbrainz;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.info.CompleteDataXmlAlbumSelectSet;
import com.talvolor.bliss.music.info.QueryCertainty;
import com.talvolor.bliss.music.info.ReleaseDescription;
import com.talvolor.util.Option;

abstract class MusicBrainzAlbumSelectSet<T> extends
        CompleteDataXmlAlbumSelectSet<MusicBrainzQueryContext> {

    public MusicBrainzAlbumSelectSet(
            ReleaseDescription album,
            Option<Integer> maxCount,
            QueryCertainty certainty,
            HttpClientConfiguration httpConfig) {
        super(album, maxCount, certainty, httpConfig);
    }

    @Override
    protected MusicBrainzQueryContext createEmptyQueryContext() {
        return XmlHttpQueryContexts.newMusicBrainzContext();
    }

}
