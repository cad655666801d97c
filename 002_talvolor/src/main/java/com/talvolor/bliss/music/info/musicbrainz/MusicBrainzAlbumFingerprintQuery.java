/*
 * Fingerprints an album's tracks and scores each candidate release by how closely its title
 * matches the album name. The shorter constructor supplies the StorageNodeFingerprinter singleton
 * as the fingerprint function. forProperties copies the query with new properties but the same
 * album, HTTP settings and fingerprinter. Tracks to fingerprint always come from the album.
 */
package com.talvolor.bliss.music.info.musicbrainz;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.Property;
import com.talvolor.bliss.music.info.XmlHttpQuery;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.policy.tag.auto.AudioFingerprint;
import com.talvolor.bliss.policy.tag.auto.StorageNodeFingerprinter$;
import com.google.common.base.Function;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import scala.Option;

public class MusicBrainzAlbumFingerprintQuery extends MusicBrainzFingerprintQuery {

    private static final Logger LOG = Logger
            .getLogger(MusicBrainzAlbumFingerprintQuery.class);
    private final Album album;

    public MusicBrainzAlbumFingerprintQuery(final Album album,
            final Property<?>[] props,
            final HttpClientConfiguration httpConfig) {
        this(album, props, httpConfig, StorageNodeFingerprinter$.MODULE$);
    }

    public MusicBrainzAlbumFingerprintQuery(final Album album,
            final Property<?>[] props,
            final HttpClientConfiguration httpConfig,
            Function<StorageNode, Option<AudioFingerprint<StorageNode>>> fingerprintSupplier) {
        super(props, 1.0, httpConfig, fingerprintSupplier);
        this.album = album;
    }

    @Override
    public XmlHttpQuery<MusicBrainzQueryContext, AlbumInfo> forProperties(
            Property<?>[] props) {
        return new MusicBrainzAlbumFingerprintQuery(album, props,
                httpConfig(), fingerprintSupplier);
    }

    /**
     * Returns factor 2 and a score of 0, 1 or 2 when the album name is non-empty; otherwise it
     * returns score 0 and factor 0. The score is an int, so the compound addition of the double
     * below truncates it.
     */
    @Override
    protected FingerprintValidation validate(DistinctRelease release) {
        String albumName = album.getName();

        int newFactor = 0;
        int newTotalScore = 0;

        if (albumName != null && album.getName().length() > 0) {
            // Long titles match fully when one contains the other, otherwise score by edit distance
            if (albumName.length() >= 15 && release.title.contains(albumName)) {
                newTotalScore += 2;
            } else if (release.title.length() >= 15
                    && albumName.contains(release.title)) {
                newTotalScore += 2;
            } else {
                // The edit distance is divided by the album name's length. For example, "Abbey Rd"
                // against "Abbey Road" gives distance 2 over length 10, which is 0.2; then (1 -
                // 0.2) * 2 = 1.6, truncated to 1. A ratio above 0.5 gives 0.
                int distance = StringUtils.getLevenshteinDistance(
                        release.title, album.getName());
                double distanceToStringName = (double) distance
                        / album.getName().length();
                newTotalScore += Math.max(0, 1 - distanceToStringName) * 2;
            }
            newFactor += 2;
        }

        return FingerprintValidation.create().score(newTotalScore).factor(
                newFactor);
    }

    @Override
    protected Collection<Track> getTracks() {
        return album.getTracks();
    }
}
