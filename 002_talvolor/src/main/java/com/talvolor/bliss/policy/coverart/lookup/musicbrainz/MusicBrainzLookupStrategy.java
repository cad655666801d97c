/*
 * Cover-art lookup strategy that queries MusicBrainz alone, with an optional audio fingerprinting
 * function. The fingerprinter fixed at construction is handed to every
 * MusicBrainzInformationSource the strategy creates. retrieveFirstDefiniteResult takes the album
 * query built by the parent and narrows it to one definite result. It then runs that query against
 * a freshly created source.
 */
package com.talvolor.bliss.policy.coverart.lookup.musicbrainz;

import aQute.bnd.annotation.component.Component;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.InfoQuery;
import com.talvolor.bliss.music.info.InformationSource;
import com.talvolor.bliss.music.info.QueryCertainty;
import com.talvolor.bliss.music.info.ReleaseDescription;
import com.talvolor.bliss.music.info.musicbrainz.MusicBrainzInformationSource;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.WebCoverArtLookupStrategy;
import com.talvolor.bliss.policy.coverart.lookup.common.MusicInfoLookupStrategy;
import com.talvolor.bliss.policy.tag.auto.AudioFingerprint;
import com.talvolor.util.Option;
import com.google.common.base.Function;

import org.apache.log4j.Logger;

/**
 * Lookup strategy that only uses MusicBrainz.
 */
@Component
public class MusicBrainzLookupStrategy extends MusicInfoLookupStrategy
        implements WebCoverArtLookupStrategy {
    static final Logger LOG = Logger.getLogger(MusicBrainzLookupStrategy.class);
    /**
     * Empty when the no-argument constructor is used; otherwise maps a storage node to a Scala
     * Option of its fingerprint.
     */
    private final Option<Function<StorageNode, scala.Option<AudioFingerprint<StorageNode>>>> fingerprinter;

    /**
     * Builds the strategy without fingerprinting.
     */
    public MusicBrainzLookupStrategy() {
        this.fingerprinter = Option.none();
    }

    public MusicBrainzLookupStrategy(Function<StorageNode, scala.Option<AudioFingerprint<StorageNode>>> fingerprinter) {
        this.fingerprinter = Option.some(fingerprinter);
    }

    @Override
    public String getName() {
        return "MusicBrainz";
    }

    @Override
    protected InformationSource createInformationSource() {
        // A new source is built on every call, so separate lookups share no source instance.
        return new MusicBrainzInformationSource(fingerprinter);
    }

    @Override
    public byte getOrder() {
        return 10;
    }

    @Override
    protected Iterable<AlbumInfo> retrieveFirstDefiniteResult(
            ReleaseDescription album, CoverArtConstraints[] constraints,
            HttpClientConfiguration httpConfig) {
        // results(1) limits the query to a single result and certainty(DEFINITE) demands a sure
        // match; the builder chain's result is cast to InfoQuery so it can be passed to retrieve.
        final InfoQuery query = (InfoQuery) albumQuery(album, constraints, httpConfig).results(1).certainty(QueryCertainty.DEFINITE);
        return createInformationSource().retrieve(query, httpConfig);
    }
}
