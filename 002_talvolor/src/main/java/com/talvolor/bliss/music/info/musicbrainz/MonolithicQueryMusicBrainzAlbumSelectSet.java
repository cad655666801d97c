/*
 * Builds the MusicBrainz lookups for one release description. It gathers query suppliers from up
 * to four sources: artist and title tags, acoustic fingerprints of tracks, a stored disc id, and
 * the disc table of contents. It then merges them into one list sorted by each query's order
 * value. getQueries is the entry point. createQuerySupplier picks the sources that apply from what
 * the ReleaseDescription carries. OrderedByScoreQuerySupplier calls every collected supplier only
 * when its get runs. The optional fingerprinter given at construction is shared by both
 * fingerprint paths.
 */
package com.talvolor.bliss.music.info.musicbrainz;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.AlbumIdentifier;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.Property;
import com.talvolor.bliss.music.info.QueryCertainty;
import com.talvolor.bliss.music.info.ReleaseDescription;
import com.talvolor.bliss.music.info.XmlHttpQuery;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.policy.tag.auto.AudioFingerprint;
import com.talvolor.util.Option;
import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.List;

public class MonolithicQueryMusicBrainzAlbumSelectSet extends
        MusicBrainzAlbumSelectSet<AlbumInfo> {

    /**
     * Optional function that fingerprints a storage node. When it is empty, the track-only
     * fingerprint query is built through its three-argument constructor, while the album path
     * passes this Option on unchanged.
     */
    private final Option<Function<StorageNode, scala.Option<AudioFingerprint<StorageNode>>>> fingerprinter;

    public MonolithicQueryMusicBrainzAlbumSelectSet(
            ReleaseDescription album,
            Option<Integer> maxCount,
            QueryCertainty certainty,
            HttpClientConfiguration httpConfig,
            Option<Function<StorageNode, scala.Option<AudioFingerprint<StorageNode>>>> fingerprinter) {
        super(album, maxCount, certainty, httpConfig);
        this.fingerprinter = fingerprinter;
    }

    /**
     * Rebuilds the whole supplier chain and evaluates it at once, so each call runs every source
     * again. The release comes from the superclass field releaseDesc; only the properties and HTTP
     * settings vary per call.
     */
    protected List<XmlHttpQuery<MusicBrainzQueryContext, AlbumInfo>> getQueries(
            Property<?>[] props, HttpClientConfiguration httpConfig) {
        return createQuerySupplier(releaseDesc, props, httpConfig).get();
    }

    /**
     * The order in which suppliers are added here does not set the final order, because the result
     * is sorted by getOrder. Ordering.sortedCopy is stable, however, so queries with equal order
     * keep this insertion order: tags first, then fingerprints, then disc id, then table of
     * contents.
     */
    private Supplier<List<XmlHttpQuery<MusicBrainzQueryContext, AlbumInfo>>> createQuerySupplier(
            final ReleaseDescription album, final Property<?>[] props,
            final HttpClientConfiguration httpConfig) {
        final List<Supplier<List<XmlHttpQuery<MusicBrainzQueryContext, AlbumInfo>>>> querySuppliers = Lists.newArrayList();

        querySuppliers.addAll(createTagBasedQuerySuppliers(album, props, httpConfig, certainty));

        // Tracks on the description win over the album's tracks, and at most one fingerprint
        // supplier is added. For example, a description with 3 tracks whose album holds 10 yields
        // a track-only query over just those 3. The album overload is used only when the
        // description has no tracks.
        if (!Iterables.isEmpty(album.getTracks())) {
            querySuppliers.add(createAcousticFingerprintBasedQuerySupplier(album.getTracks(), props, httpConfig));
        } else if ((album.getAlbum().populated()) && !Iterables.isEmpty(album.getAlbum().get().getTracks())) {
            querySuppliers.add(createAcousticFingerprintBasedQuerySupplier(album.getAlbum().get(), props, httpConfig));
        }

        // Disc id and table-of-contents suppliers need an album. The disc id supplier still yields
        // a placeholder query when the album lacks a DISC_ID identifier.
        if (album.getAlbum().populated()) {
            querySuppliers.add(createDiscIdBasedQuerySupplier(album.getAlbum().get(), props, httpConfig));
            querySuppliers.add(createDiscTocBasedQuerySupplier(album.getAlbum().get(), props, httpConfig));
        }

        return new OrderedByScoreQuerySupplier(querySuppliers);
    }

    /**
     * Wraps a single track-only fingerprint query in a MusicBrainzQuerySupplier. The query uses
     * the configured fingerprint function if one was given, and otherwise falls back to the
     * constructor without one.
     */
    private Supplier<List<XmlHttpQuery<MusicBrainzQueryContext, AlbumInfo>>> createAcousticFingerprintBasedQuerySupplier(
            final Iterable<Track> tracks,
            final Property<?>[] props,
            final HttpClientConfiguration httpConfig) {
        return new MusicBrainzQuerySupplier(
                props,
                httpConfig,
                fingerprinter.map(new Option.Function<Function<StorageNode, scala.Option<AudioFingerprint<StorageNode>>>, MusicBrainzTrackOnlyFingerprintQuery>() {
                    @Override
                    public MusicBrainzTrackOnlyFingerprintQuery run(
                            Function<StorageNode, scala.Option<AudioFingerprint<StorageNode>>> fingerprintFunction) {
                        return new MusicBrainzTrackOnlyFingerprintQuery(tracks, props, httpConfig, fingerprintFunction);
                    }}
                ).getOrElse(new MusicBrainzTrackOnlyFingerprintQuery(tracks, props, httpConfig))
        );
    }

    /**
     * Album-level fingerprinting used when the description carries no tracks of its own; the
     * optional fingerprinter is handed over as is.
     */
    private Supplier<List<XmlHttpQuery<MusicBrainzQueryContext, AlbumInfo>>> createAcousticFingerprintBasedQuerySupplier(
            final Album album,
            final Property<?>[] props,
            final HttpClientConfiguration httpConfig) {
        return new MusicBrainzFingerprintQuerySupplier(album, props, httpConfig, fingerprinter);
    }


    /**
     * Returns either an empty list or a list with exactly one supplier. Being public and static,
     * it can build tag queries without an instance, given the certainty explicitly.
     */
    public static Collection<Supplier<List<XmlHttpQuery<MusicBrainzQueryContext, AlbumInfo>>>> createTagBasedQuerySuppliers(
            final ReleaseDescription release,
            final Property<?>[] props,
            final HttpClientConfiguration httpConfig,
            final QueryCertainty certainty) {

        // This checks only that the album is present and that its name, its artist and the artist
        // name are non-null. Empty strings pass here and are turned into a placeholder by
        // createTagBasedQuerySupplier.
        if ((release.getAlbum().populated() && release.getAlbum().map(new Option.Function<Album, Boolean>(){

            @Override
            public Boolean run(Album album) {
                if ((album.getName() != null && album.getArtist() != null && album.getArtist().getName() != null)) {
                    return true;
                }
                return false;
            }

        }).getOrElse(false))) {
            return ImmutableList.<Supplier<List<XmlHttpQuery<MusicBrainzQueryContext, AlbumInfo>>>>of(
                    createTagBasedQuerySupplier(release.getAlbum().get(), props, httpConfig, certainty));
        }

        return ImmutableList.of();
    }

    /**
     * DEFINITE certainty selects the definite tag query. Any other certainty value falls through
     * to the loose one.
     */
    private static Supplier<List<XmlHttpQuery<MusicBrainzQueryContext, AlbumInfo>>> createTagBasedQuerySupplier(
            final Album album,
            final Property<?>[] props,
            final HttpClientConfiguration httpConfig,
            final QueryCertainty certainty) {
        // A blank name or artist name gives a placeholder supplier rather than no supplier. For
        // example, artist name "" yields a one-element list holding a NullXmlHttpQuery.
        if ((album.getName() == null || album.getName().length() <= 0) || (album.getArtist() == null || album.getArtist().getName() == null || album.getArtist().getName().length() <= 0)) {
            return noQuery();
        }
        switch (certainty) {
            case DEFINITE:
                return new TagBasedDefiniteQuerySupplier(album, props, httpConfig);
            default:
                return new TagBasedLooseQuerySupplier(album, props, httpConfig);
        }
    }

    /**
     * Yields a list holding one NullXmlHttpQuery, never an empty list, so each source still
     * contributes an entry.
     */
    protected static Supplier<List<XmlHttpQuery<MusicBrainzQueryContext, AlbumInfo>>> noQuery() {
        return Suppliers.ofInstance((List<XmlHttpQuery<MusicBrainzQueryContext, AlbumInfo>>) ImmutableList.<XmlHttpQuery<MusicBrainzQueryContext, AlbumInfo>> of(NullXmlHttpQuery.inContext()));
    }

    private Supplier<List<XmlHttpQuery<MusicBrainzQueryContext, AlbumInfo>>> createDiscIdBasedQuerySupplier(
            final Album album, final Property<?>[] props,
            final HttpClientConfiguration httpConfig) {

        // The disc id is read as an optional identifier of the DISC_ID type. Without one, the
        // placeholder from noQuery is returned instead of a real query.
        Option<AlbumIdentifier> id = album.getIdentifier(MusicBrainzAlbumIdentifierTypes.DISC_ID);

        return id.map(new Option.Function<AlbumIdentifier, Supplier<List<XmlHttpQuery<MusicBrainzQueryContext, AlbumInfo>>>>() {

            @Override
            public Supplier<List<XmlHttpQuery<MusicBrainzQueryContext, AlbumInfo>>> run(
                    AlbumIdentifier id) {
                return new MusicBrainzQuerySupplier(props, httpConfig, new MusicBrainzDiscIdQuery(props, httpConfig, id));
            }
        }).getOrElse(noQuery());

    }

    /**
     * Built whenever an album is present; the query itself works from the album passed in.
     */
    private Supplier<List<XmlHttpQuery<MusicBrainzQueryContext, AlbumInfo>>> createDiscTocBasedQuerySupplier(
            final Album album, final Property<?>[] props,
            final HttpClientConfiguration httpConfig) {
        return new MusicBrainzQuerySupplier(props, httpConfig, new MusicBrainzDiscTocQuery(album, props, httpConfig));
    }

    /**
     * Defers every source until get is called, then flattens all their lists into one sorted list.
     */
    private static class OrderedByScoreQuerySupplier implements
            Supplier<List<XmlHttpQuery<MusicBrainzQueryContext, AlbumInfo>>> {

        private final List<Supplier<List<XmlHttpQuery<MusicBrainzQueryContext, AlbumInfo>>>> suppliers;

        /**
         * Sort key for queries. It casts each query to MusicBrainzQuery to read getOrder, so at
         * run time it expects every supplied query to be of that type.
         */
        private static final class XmlHttpQueryScore implements
                Function<XmlHttpQuery<MusicBrainzQueryContext, AlbumInfo>, Integer> {
            private static final XmlHttpQueryScore INSTANCE = new XmlHttpQueryScore();

            @Override
            public Integer apply(XmlHttpQuery<MusicBrainzQueryContext, AlbumInfo> input) {
                return ((MusicBrainzQuery) input).getOrder();
            }
        }

        public OrderedByScoreQuerySupplier(
                final Iterable<Supplier<List<XmlHttpQuery<MusicBrainzQueryContext, AlbumInfo>>>> suppliers) {
            // Takes an immutable copy, so later changes to the caller's list do not alter what get
            // evaluates.
            this.suppliers = ImmutableList.copyOf(suppliers);
        }

        @Override
        public List<XmlHttpQuery<MusicBrainzQueryContext, AlbumInfo>> get() {
            // Gather the queries of every supplier, then sort them by their order
            Iterable<XmlHttpQuery<MusicBrainzQueryContext, AlbumInfo>> allQueries = Iterables
                    .concat(Iterables
                            .transform(
                                    suppliers,
                                    new Function<Supplier<List<XmlHttpQuery<MusicBrainzQueryContext, AlbumInfo>>>, List<XmlHttpQuery<MusicBrainzQueryContext, AlbumInfo>>>() {
                                        @Override
                                        public List<XmlHttpQuery<MusicBrainzQueryContext, AlbumInfo>> apply(
                                                final Supplier<List<XmlHttpQuery<MusicBrainzQueryContext, AlbumInfo>>> input) {
                                            return input.get();
                                        }
                                    }));

            // Sorts ascending, lowest order first. For example, queries with orders 3, 1 and 2
            // come out as 1, 2, 3, and equal orders keep their concatenated order.
            return Ordering.natural().onResultOf(XmlHttpQueryScore.INSTANCE)
                    .sortedCopy(allQueries);
        }

    }

}
