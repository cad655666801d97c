/*
 * Computes a MusicBrainz disc ID from an album's CD table of contents and, when that succeeds,
 * asks MusicBrainz for the releases listed under that ID. execute calls calculateDiscToc, which
 * returns none as soon as any needed value is missing or two tracks share a number, and an empty
 * list then follows. Each release found becomes an AlbumInfo carrying this query's score of 1.0
 * and its properties.
 */
package com.talvolor.bliss.music.info.musicbrainz;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Albums;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.conceptual.model.TrackFunctions;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.BaseQuery;
import com.talvolor.bliss.music.info.InformationSourceException;
import com.talvolor.bliss.music.info.Property;
import com.talvolor.bliss.music.info.XmlHttpQuery;
import com.talvolor.musicbrainz.Release;
import com.talvolor.musicbrainz.query.ReleaseQueryBuilders;
import com.talvolor.util.Option;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;

/**
 * Looks up releases by a MusicBrainz disc ID, calculated each time from the album's CD table of contents
 * (first and last track numbers, leadout offset and the offset of each track).
 */
class MusicBrainzDiscTocQuery extends BaseQuery<MusicBrainzQueryContext, AlbumInfo> implements MusicBrainzQuery<AlbumInfo>{
    private static final Logger LOG = Logger.getLogger(MusicBrainzDiscTocQuery.class);

    private final Album album;

    public MusicBrainzDiscTocQuery(final Album album, final Property<?>[] props, final HttpClientConfiguration httpConfig) {
        // The fixed score 1.0 goes to BaseQuery; execute hands getScore() to each AlbumInfo it
        // builds.
        super(props, 1.0, httpConfig);
        this.album = album;
    }

    @Override
    public int getOrder() {
        // Ordering value for this query; the fingerprint query in this package returns 5.
        return 2;
    }

    @Override
    public Iterable<AlbumInfo> execute(final MusicBrainzQueryContext context) throws IOException, InformationSourceException {
        Option<String> calculateDiscToc = calculateDiscToc(album);
        if (calculateDiscToc.populated()) {
            // Every release listed for the disc ID is fetched before any is converted, so the
            // returned list is complete and fixed.
            ImmutableList<Release> releases = ImmutableList.copyOf(ReleaseQueryBuilders.forDiscId(calculateDiscToc.get())
                .createQuery(httpConfig())
                .execute());
            return ImmutableList.copyOf(Iterables.transform(releases, MusicBrainzReleaseFunctions.toAlbumInfo(getScore(), getProps(), httpConfig())));
        } else {
            return ImmutableList.of();
        }
    }

    /**
     * Hashes fixed-width uppercase hex text with SHA-1, in this order: the first track number (2
     * digits), the last track number (2 digits), the leadout offset (8 digits), then offsets for
     * track numbers 1 to 99 (8 digits each). It then Base64-encodes the digest, replacing '+', '/'
     * and '=' with '.', '_' and '-'. It returns none for an empty album and for any missing value.
     */
    private Option<String> calculateDiscToc(final Album album) {
        if (album.getTracks().isEmpty()) {
            return Option.none();
        }
        // First and last tracks are taken by position in this ordered list, so the first and last
        // numbers hashed depend on the order Albums.getTracksOrdered gives.
        List<Track> tracksOrdered = ImmutableList.copyOf(Albums.getTracksOrdered(album));
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            Track track = tracksOrdered.get(0);
            if (!track.getTrackNumber().populated()) {
                LOG.info("Couldn't calculate disc ID because the first track number didn't exist");
                return Option.none();
            }
            md.update(singleByteHexUpperCase(track.getTrackNumber().get()));
            track = tracksOrdered.get(tracksOrdered.size() - 1);
            if (!track.getTrackNumber().populated()) {
                LOG.info("Couldn't calculate disc ID because the last track number didn't exist");
                return Option.none();
            }
            md.update(singleByteHexUpperCase(track.getTrackNumber().get()));
            if (!album.getCdLeadoutTrackOffset().populated()) {
                LOG.info("Couldn't calculate disc ID because the leadout track offset didn't exist");
                return Option.none();
            }
            md.update(fourByteHexUpperCase(album.getCdLeadoutTrackOffset().get()));

            // Guava's uniqueIndex throws IllegalArgumentException if two tracks share a number,
            // in which case no disc ID is returned.
            ImmutableMap<Option<Integer>, Track> tracksByNumber;
            try {
                tracksByNumber = Maps.uniqueIndex(tracksOrdered, TrackFunctions.NUMBER);
            } catch (IllegalArgumentException e) {
                LOG.info("Couldn't calculate disc ID because two tracks share a track number", e);
                return Option.none();
            }
            // Exactly 99 slots are hashed whatever the album length. A number with no track hashes
            // as 00000000, and tracks numbered outside 1..99 are not hashed at all. For a 2-track
            // album with offsets 150 and 20000, the slots read 00000096, 00004E20, then 97 times
            // 00000000.
            for (int i = 1; i < 100; i++) {
                Track track2 = tracksByNumber.get(Option.some(i));
                if (track2 != null) {
                    // A present track with no offset stops the whole calculation instead of being
                    // hashed as zero like an absent track.
                    if (!track2.getCdOffset().populated()) {
                        LOG.info("Couldn't calculate disc ID because track " + i + "'s offset didn't exist");
                        return Option.none();
                    }
                    md.update(fourByteHexUpperCase(track2.getCdOffset().get()));
                } else {
                    md.update(fourByteHexUpperCase(0L));
                }
            }
            // trim removes any trailing whitespace from the encoded text before the character
            // swaps, so 'ab+/cd==' would become 'ab._cd--'.
            return Option.some(Base64.encodeBase64String(md.digest())
                .trim()
                .replaceAll("\\+", ".")
                .replaceAll("\\/", "_")
                .replaceAll("\\=", "-"));
        } catch (NoSuchAlgorithmException e) {
            LOG.error("Failed to look up SHA-1 digest, will return no Disc ID", e);
            return Option.none();
        } catch (IOException e) {
            LOG.error("Failed to look up track number inside tracks, will return no Disc ID", e);
            return Option.none();
        }
    }

    /**
     * Two uppercase hex digits, so 1 becomes "01" and 12 becomes "0C"; values above 255 give more
     * digits.
     */
    protected byte[] singleByteHexUpperCase(final Integer val) {
        return String.format("%02X", val).getBytes();
    }

    /**
     * Eight uppercase hex digits, so 150 becomes "00000096"; values above 0xFFFFFFFF give more
     * digits.
     */
    protected byte[] fourByteHexUpperCase(final Long val) {
        return String.format("%08X", val).getBytes();
    }

    @Override
    public XmlHttpQuery forProperties(final Property<?>[] props) {
        // Copies keep the album and HTTP configuration and change only the properties.
        return new MusicBrainzDiscTocQuery(album, props, httpConfig());
    }

    public GetMethod getMethod() {
        throw new UnsupportedOperationException("to delete");
    }
}
