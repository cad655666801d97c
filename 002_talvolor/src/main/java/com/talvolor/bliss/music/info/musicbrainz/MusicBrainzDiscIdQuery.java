/*
 * Looks up MusicBrainz releases by an album's disc identifier and converts each one into album
 * information, using the query's score, requested properties and HTTP configuration. The query
 * context passed to execute is not read; the release lookup builds its own HTTP query from the
 * stored configuration. forProperties makes a new query with the same disc ID and configuration
 * but different properties.
 */
package com.talvolor.bliss.music.info.musicbrainz;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.model.AlbumIdentifier;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.BaseQuery;
import com.talvolor.bliss.music.info.InformationSourceException;
import com.talvolor.bliss.music.info.Property;
import com.talvolor.bliss.music.info.XmlHttpQuery;
import com.talvolor.musicbrainz.Release;
import com.talvolor.musicbrainz.query.ReleaseQueryBuilders;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.IOException;

import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;

class MusicBrainzDiscIdQuery extends BaseQuery<MusicBrainzQueryContext, AlbumInfo> implements MusicBrainzQuery<AlbumInfo> {

    private static final Logger LOG = Logger.getLogger(MusicBrainzDiscIdQuery.class);
    private AlbumIdentifier discId;

    public MusicBrainzDiscIdQuery(Property<?>[] props, HttpClientConfiguration httpConfig, AlbumIdentifier discId) {
        super(props, 1, httpConfig);
        this.discId = discId;
    }

    @Override
    public int getOrder() {
        return 1;
    }

    @Override
    public Iterable<AlbumInfo> execute(MusicBrainzQueryContext oddContext) throws IOException, InformationSourceException {

        // The disc ID's string form is the key sent to MusicBrainz, and copyOf drains the lookup
        // before any conversion.
        ImmutableList<Release> releases = ImmutableList.copyOf(ReleaseQueryBuilders.forDiscId(discId.toString()).createQuery(httpConfig()).execute());
        // copyOf forces the lazy transform, so every release is converted before execute returns
        // rather than on later iteration.
        return ImmutableList.copyOf(Iterables.transform(releases, MusicBrainzReleaseFunctions.toAlbumInfo(getScore(), getProps(), httpConfig())));
    }

    @Override
    public XmlHttpQuery forProperties(Property<?>[] props) {
        // The copy keeps the disc ID and HTTP configuration; only the requested properties change.
        return new MusicBrainzDiscIdQuery(props, httpConfig(), discId);
    }

    public GetMethod getMethod() {
        throw new UnsupportedOperationException("to delete");
    }


}
