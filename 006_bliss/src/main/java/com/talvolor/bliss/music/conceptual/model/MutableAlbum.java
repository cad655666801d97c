/*
 * Builds and holds an album model whose tracks, years, genres, cover art and disc numbers come
 * from tagged music metadata. The static factories infer and literal read a TaggedAlbum, pick an
 * artist, add tracks, then fill disc number and maximum disc number from storage node tags or the
 * album name. infer also adds tracks for existing storage nodes that no tagged track covers. clone
 * copies another Album into a new instance with freshly created tracks. Serialisation goes through
 * a private proxy: writeReplace emits it, readObject refuses direct streams, and the proxy's
 * readResolve rebuilds the album and points each track back at it.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.AlbumIdentifier;
import com.talvolor.bliss.model.Artist;
import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.tagged.TaggedAlbum;
import com.talvolor.bliss.music.tagged.TaggedArtist;
import com.talvolor.bliss.music.tagged.TaggedFunctions;
import com.talvolor.bliss.music.tagged.TaggedTrack;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;
import com.talvolor.bliss.platform.storage.model.CommonTags;
import com.talvolor.bliss.platform.storage.model.StorageNodeFunctions;
import com.talvolor.util.Option;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * TODO: split out immutable/snapshot properties to AbstractEnforceableAlbumSnapshot and pro/deserialisation
 */
public class MutableAlbum extends AbstractEnforceableAlbumSnapshot implements Serializable {

    private static final Logger LOG = Logger.getLogger(MutableAlbum.class);

    /**
     * No constructor sets this; it stays null until setCoverArt is called, which clone and the
     * serialisation proxy do.
     */
    private CoverArtLocation coverArt;

    /**
     * Years and genres are stored as passed, with no copy. infer and clone pass immutable sets,
     * and the short constructors pass fresh empty lists.
     */
    private Collection<String> years;
    private Collection<String> genre;

    // Maybe subclass and possibly weak refer to the max number
    private Option<String> diskNumber = Option.none();
    /**
     * Both disc fields start as none. The private setters only replace them with some(value) and
     * ignore null, so once set they never go back to none.
     */
    private Option<String> diskMaxNumber = Option.none();

    /**
     * Each shorter constructor delegates down to the seven-argument one. This one starts with no
     * tracks and empty mutable year and genre lists.
     */
    public MutableAlbum(String name, Artist artist) {
        this(name, artist, Lists.<String> newArrayList(), Lists.<String> newArrayList());
    }

    public MutableAlbum(String name, Artist artist, Collection<String> years, Collection<String> genre) {
        this(name, artist, Lists.<Track> newArrayList(), years, genre);
    }

    public MutableAlbum(String name, Artist artist, Collection<Track> tracks, Collection<String> years,
            Collection<String> genre) {
        this(name, artist, tracks, years, genre, Option.<String>none(), Option.<String>none());
    }

    /**
     * Tracks are copied into a new list before reaching the superclass, so later changes to the
     * caller's collection do not alter the album. Years and genre, by contrast, are kept by
     * reference.
     */
    public MutableAlbum(String name, Artist artist, Collection<Track> tracks, Collection<String> years,
            Collection<String> genre, Option<String> discNumber, Option<String> discMaxNumber) {
        super(name, artist, Lists.<Track> newArrayList(tracks));
        this.years = years;
        this.genre = genre;
        this.diskNumber = discNumber;
        this.diskMaxNumber = discMaxNumber;
    }
    
    public MutableAlbum(String name, Artist artist, Track... tracks) {
        this(name, artist, Lists.newArrayList(tracks), Lists.<String> newArrayList(), Lists.<String> newArrayList()); 
    }
    
    /**
     * Sets only the maximum disc number; the disc number itself stays none.
     */
    public MutableAlbum(String name, Artist artist, Option<String> discMaxNumber, Track... tracks) {
        this(name, artist, Lists.newArrayList(tracks), Lists.<String> newArrayList(), Lists.<String> newArrayList(),
                    Option.<String> none(), discMaxNumber); 
    }
    
    public MutableAlbum(String name, Artist artist, Option<String> discNumber, Option<String> discMaxNumber,
                Track... tracks) {
        this(name, artist, Lists.newArrayList(tracks), Lists.<String> newArrayList(), Lists.<String> newArrayList(),
                discNumber, discMaxNumber); 
    } 

    /**
     * Serialisation writes this proxy instead of the album. albumName, artist and tracks are
     * fields inherited from the superclass.
     */
    private Object writeReplace() throws ObjectStreamException {
        return new MutableAlbumSerialisationProxy(albumName, artist, tracks, coverArt, years, genre, diskNumber);
    }

    /**
     * A stream holding a MutableAlbum written directly, rather than through the proxy, is
     * rejected. The album can therefore only come back through the proxy's readResolve.
     */
    private void readObject(ObjectInputStream stream) throws InvalidObjectException {
        throw new InvalidObjectException(MutableAlbumSerialisationProxy.class.getSimpleName() + " required");
    }

    /**
     * Holds the serialised state. The superclass proxy keeps name, artist and tracks, and this
     * class adds the rest.
     */
    private static final class MutableAlbumSerialisationProxy extends
            AbstractEnforceableAlbumSnapshot.AbstractEnforceableAlbumSnapshotProxySerialisationProxy {

        private CoverArtLocation coverArt;
        private Collection<String> years;
        private Collection<String> genre;
        private Option<String> discNumber;

        private MutableAlbumSerialisationProxy(String name, Artist artist, Collection<Track> tracks,
                CoverArtLocation coverArt, Collection<String> years, Collection<String> genre,
                Option<String> diskNumber) {
            super(name, artist, tracks);

            this.coverArt = coverArt;
            this.years = years;
            this.genre = genre;
            this.discNumber = diskNumber;
        }

        /**
         * Rebuilds the album with the five-argument constructor, then sets cover art, links each
         * track to the new album and applies the disc number. The tracks need relinking because
         * TrackImpl's own proxy restores only name and storage nodes, leaving each track's album
         * unset.
         */
        private Object readResolve() throws ObjectStreamException {
            MutableAlbum mutableAlbum = new MutableAlbum(albumName, artist, tracks, years, genre);

            mutableAlbum.setCoverArt(coverArt);

            // restore the album reference
            for (Track track : tracks) {
                ((TrackImpl) track).setAlbum(mutableAlbum);
            }

            mutableAlbum.setDiskNumber(discNumber.get());

            return mutableAlbum;
        }
    }

    @Override
    public CoverArtLocation getCoverArt() {
        return coverArt;
    }

    @Override
    public void setCoverArt(CoverArtLocation savedCoverArt) {
        this.coverArt = savedCoverArt;
    }

    /**
     * Throws MusicModelException when storage nodes are reported but none of them exist, or when
     * no artist can be found.
     */
    public static MutableAlbum infer(TaggedAlbum taggedAlbum) throws MusicModelException {

        Collection<StorageNode> allStorageNodes = taggedAlbum.getAllStorageNodes();

        Iterable<StorageNode> snsThatExist = Iterables.filter(allStorageNodes, new Predicate<StorageNode>() {
            @Override
            public boolean apply(StorageNode input) {
                return input.exists();
            }
        });

        
        // Example: three reported nodes that are all missing on disk cause a throw. Zero reported
        // nodes do not, and the album is then built from whatever the tags give.
        if (Iterables.isEmpty(snsThatExist) && !allStorageNodes.isEmpty()) {
            throw new MusicModelException(new StringBuilder("Not creating album for ").append(taggedAlbum)
                    .append(" because none of the following reported storage nodes exist: ")
                    .append(allStorageNodes).toString());
        }

        // need to deal with DiskA/DiskB and CD1, CD2 and associate n number of
        // albums to one, i.e. album
        // in full discography is 6 or 7 cds but is logically one. so need an
        // override re CD1, CD2.

        TaggedArtist deduceArtist = taggedAlbum.deduceArtist();

        // A deduced artist wins. Otherwise the tagged artists are sorted by name and the first is
        // taken, so 'Beta' and 'Alpha' give 'Alpha', and a warning is logged whenever this
        // fallback is used.
        Artist artistToUse = null;
        if (deduceArtist != null) {
            artistToUse = new ArtistImpl(deduceArtist.getName());
        } else {

            // TODO: it'd be nicer to get an imm. coll. back instead I suppose
            Collection<TaggedArtist> sortedByNameArtists = Ordering.natural().onResultOf(TaggedFunctions.ARTIST_NAME)
                    .sortedCopy(taggedAlbum.getArtists());

            if (sortedByNameArtists.isEmpty()) {
                throw new MusicModelException(new StringBuilder("Couldn't work out artist to use for ")
                        .append(taggedAlbum).toString());
            }

            LOG.warn(new StringBuilder("Choosing the first artist (")
                    .append(sortedByNameArtists.iterator().next().getName()).append(") in the list: ")
                    .append(sortedByNameArtists).append(" from ").append(snsThatExist)
                    .append(" , may cause correlation problems later").toString());

            artistToUse = new ArtistImpl(sortedByNameArtists.iterator().next().getName());
        }

        // Years and genres are reduced to their names and deduplicated into immutable sets, so an
        // inferred album's getYear and getGenre cannot be modified.
        Collection<String> years = ImmutableSet.copyOf(Collections2.transform(taggedAlbum.getYear(), TaggedUtils.TaggedName.INSTANCE));
        Collection<String> genre = ImmutableSet.copyOf(Collections2.transform(taggedAlbum.getGenre(), TaggedUtils.TaggedName.INSTANCE));
        MutableAlbum album = new MutableAlbum(taggedAlbum.getName(), artistToUse, years, genre);

        // add what we have
        Collection<TaggedTrack> allConceptualTracks = taggedAlbum.getAllConceptualTracks();

        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuilder("All conceptual tracks for ").append(taggedAlbum.getName()).append(": ")
                    .append(allConceptualTracks).toString());
        }

        // Each conceptual track needs at least one storage node, and only the first one is
        // attached.
        for (TaggedTrack taggedTrack : allConceptualTracks) {
            album.createAndAddTrack(taggedTrack.getName(), taggedTrack.getStorageNodes().iterator().next());
        }

        Collection<StorageNode> allStorageNodesForTaggedTracks = TaggedUtils.allStorageNodesFor(allConceptualTracks);

        // This selects existing storage nodes that belong to no conceptual track, so files present
        // on disk still become tracks. Iterables.filter is a lazy view, so it is evaluated once
        // for the debug log and again in the loop.
        Iterable<StorageNode> tracksNotInAlbum = Iterables.filter(snsThatExist,
                Predicates.not(Predicates.in(allStorageNodesForTaggedTracks)));
        
        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuilder("Tracks not in album '").append(taggedAlbum.getName()).append("': ")
                    .append(tracksNotInAlbum).toString());
        }
        
        // The track name tag of each leftover node is read. If reading fails with IOException, or
        // the tag format has no track name, a warning is logged and the track is still added with
        // a null name.
        for (StorageNode storageNode : tracksNotInAlbum) {

            try {
                // have to check they don't exist as well, i.e. if we make tracks up
                // for say '01 Track 01.mp3' its another fake track that doesn't exist
                // and need to get rid of, if not it'll fall to pieces
                album.createAndAddTrack(storageNode.getProperty(CommonTags.TRACK_NAME), storageNode);
            } catch (IOException e) {
                LOG.warn(new StringBuilder("Failed to lookup track name when adding tracks to ")
                        .append(ModelUtils.getAlbumByArtistString(album)).toString(), e);
                album.createAndAddTrack(null, storageNode); 
            } catch (UnsupportedPropertyRetrievalException e) {
                LOG.warn(new StringBuilder("Failed to lookup track name (because track name isn't supported) when adding tracks to ")
                        .append(ModelUtils.getAlbumByArtistString(album)).toString(), e);
                album.createAndAddTrack(null, storageNode);
            }
        }

        // Disc numbers come from the album's own storage nodes, not from the track nodes gathered
        // above.
        populateOptional(album, taggedAlbum.getStorageNodes());

        return album;
    }
    
    /**
     * The disc number is filled first, then the maximum disc number. The two are independent, so
     * either may stay none.
     */
    private static void populateOptional(MutableAlbum album, Collection<StorageNode> sources) {
        populateDiscNumber(album, sources);
        populateMaxDiscNumber(album, sources);
    }

    /**
     * Collects the distinct non-null disc number tags across the sources. One distinct value, such
     * as '2' on every file, is used. Several values, such as '1' and '2', only log a warning and
     * leave the field as it was. No value falls back to the album name parser.
     */
    protected static void populateDiscNumber(MutableAlbum album, Collection<StorageNode> sources) {
        Iterable<String> allDiscNumbers = Iterables.filter(Iterables.transform(sources,
                StorageNodeFunctions.property(CommonTags.DISC_NUMBER)), Predicates.notNull());

        // Nulls are filtered out beforehand because ImmutableSet.copyOf rejects null elements.
        Set<String> diskNumbers = ImmutableSet.copyOf(allDiscNumbers);

        if (diskNumbers.size() == 1) {
            album.setDiskNumber(diskNumbers.iterator().next());
        } else if (diskNumbers.size() > 1) {
            LOG.warn(new StringBuilder("When looking for disk number for ")
                    .append(ModelUtils.getAlbumByArtistString(album)).append(" found more than one: ")
                    .append(diskNumbers).toString());
        } else {
            // look at the album name
            String albumName = album.getName();

            Option<Integer> discNumber = DiscNumberArtifactParsers.albumNameParser().getDiskNumber(
                    albumName);

            if (discNumber.populated()) {
                album.setDiskNumber(discNumber.get().toString());
            }

        }
    }

    /**
     * Called both by populateDiscNumber and by the serialisation proxy. A null argument leaves the
     * current value in place.
     */
    private void setDiskNumber(String next) {
        if (next != null) {
            this.diskNumber = Option.some(next);
        }
    }
    
    /**
     * Unlike the disc number, the maximum is taken only from parsing the album name, never from
     * storage node tags.
     */
    protected static void populateMaxDiscNumber(MutableAlbum album, Collection<StorageNode> sources) {
        String albumName = album.getName();

        Option<Integer> maxDiscNumber = DiscNumberArtifactParsers.albumNameParser().getMaxDiskNumber(
                albumName);

        if (maxDiscNumber.populated()) {
            album.setDiskMaxNumber(maxDiscNumber.get().toString());
        }
    }
    
    private void setDiskMaxNumber(String max) {
        if (max != null) {
            this.diskMaxNumber = Option.some(max);
        }
    }

    /**
     * <p>
     * Abstract: doesn't cover disks inference, i.e. CD1 CD2 CD3 CD4
     * </p>
     */
    public static Album literal(TaggedAlbum taggedAlbum) throws MusicModelException {
        // Album artist tags are preferred, with track artists as the fallback. The first artist in
        // the collection's own iteration order is used, without the name sorting that infer
        // applies.
        Collection<TaggedArtist> artists = taggedAlbum.getAlbumArtists();

        if (artists.isEmpty()) {
            artists = taggedAlbum.getArtists();
        }

        if (artists.isEmpty()) {
            throw new MusicModelException(new StringBuilder("Couldn't work out artist to use for ")
                    .append(taggedAlbum).toString());
        }

        TaggedArtist firstArtist = artists.iterator().next();

        MutableAlbum album = new MutableAlbum(taggedAlbum.getName(), new ArtistImpl(firstArtist.getName()));

        // Uses getTracks rather than conceptual tracks, and unlike infer it adds nothing for
        // storage nodes outside those tracks.
        for (TaggedTrack taggedTrack : taggedAlbum.getTracks()) {
            album.createAndAddTrack(taggedTrack.getName(), taggedTrack.getStorageNodes().iterator().next());
        }

        populateOptional(album, taggedAlbum.getStorageNodes());
        
        return album;
    }

    /**
     * Like {@link #infer(TaggedAlbum)}, but wraps a failure in a RuntimeException.
     */
    public static MutableAlbum inferQuietly(TaggedAlbum testAlbum) {
        try {
            return infer(testAlbum);
        } catch (MusicModelException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Collection<String> getYear() {
        return years;
    }
    
    @Override
    public Collection<String> getGenre() {
        return genre;
    }
    
    @Override
    public Collection<Artist> getTrackArtists() {
        // Flattens the per-track artist collections and deduplicates them into an immutable set,
        // so an artist on several tracks appears once. The set is rebuilt on every call.
        return ImmutableSet.<Artist> copyOf(Iterables.concat(Collections2.transform(getTracks(), ModelFunctions.TRACK_ARTISTS)));
    }

    @Override
    public Option<String> getDiscNumber() {
        return this.diskNumber;
    }
    
    @Override
    public Option<String> getDiscMaxNumber() {
        return this.diskMaxNumber;
    }
    
    @Override
    public Option<AlbumIdentifier> getIdentifier(AlbumIdentifier.Type type) {
        // No identifiers are kept, so every type yields none.
        return Option.none();
    }
    
    /**
     * Copies name, artist, years, genres, both disc numbers and cover art, with years and genres
     * copied into immutable sets. Tracks are re-created from each source track's name, or
     * 'Unknown' when it has none, plus its first storage node. The clone therefore gets new Track
     * objects given the same storage node objects.
     */
    public static Album clone(Album album) {
        MutableAlbum clone = new MutableAlbum(album.getName(), album.getArtist(), ImmutableList.<Track>of(), 
                    ImmutableSet.copyOf(album.getYear()), ImmutableSet.copyOf(album.getGenre()),
                    album.getDiscNumber(), album.getDiscMaxNumber());

        clone.setCoverArt(album.getCoverArt());
        
        for (Track track : album.getTracks()) {
            clone.createAndAddTrack(track.getName().getOrElse("Unknown"), track.getStorageNodes().iterator().next());
        }
        
        return clone;
    }
}
