package com.talvolor.bliss.music.tagged.mapper.model;

import com.talvolor.bliss.model.AlbumArtistDeductionStrategy;
import com.talvolor.bliss.model.MusicTagUtils;
import com.talvolor.bliss.music.tagged.Tagged;
import com.talvolor.bliss.music.tagged.TaggedAlbum;
import com.talvolor.bliss.music.tagged.TaggedFunctions;
import com.talvolor.bliss.music.tagged.TaggedPredicates;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.lang.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import io.vavr.API;
import io.vavr.CheckedPredicate;
import io.vavr.Tuple2;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

/**
 * When music gets added from complex sources like Gigs and other multi folder
 * albums, tracks for a particular album might be split up between folders. This
 * class tries to detect such tracks and puts them into a common collection of
 * tracks called a 'group'.
 *
 */
public interface AlbumTrackGrouping {

    /**
     * Offers a collection of {@link StorageNode}s to the grouping which might
     * contain tracks that should belong to the grouping.
     * 
     * @param candidates The candidates
     * @return This grouping.
     */
    public AlbumTrackGrouping offer(Collection<StorageNode> candidates);

    /**
     * Returns the storage nodes of the tracks grouped with the album.
     * 
     * @return The storage nodes of the tracks grouped with the album.
     * @throws InterruptedException If interrupted while reading tags.
     */
    public Collection<StorageNode> tracksForAlbum() throws InterruptedException;

    /**
     * @return The source tagged.
     */
    public Collection<Tagged> getSourceTagged ();

    /**
     * Groups the storage nodes of a given {@link TaggedAlbum} with those of
     * other folders by the deduced artist name.
     * 
     * Generally, albums that have multiple artists and are compilation, can
     * have the artist listed in all tracks, or better, can have an artist-tag
     * saying something along the lines of 'Various Artists'. In both cases this
     * needs additional logic to look through the tracks.
     * 
     * E.g. take albums like
     * 
     * Lily Allen - It's not me It's you.
     * 
     * <pre>
     * \It's not me It's You
     * -- 1.Lily Allen - Family Man.mp3
     * -- 2.Lily Allen - 22.mp3
     * -- [...]
     * \Just Like That
     * --01 LA - Just Like That (Album Version - Explicit).mp3
     * -- [...]
     * </pre>
     * 
     * 
     * E.g. take albums like
     * 
     * Regina Spektor - Far (which has no artist tag within the folder).
     * 
     * <pre>
     * 01-Regina_Spektor-Blue_Lips.mp3
     * 02-Regina_Spektor-Blue_Lips.mp3
     * </pre>
     * 
     * Albums like this have no album artist or artist, so we must identify all
     * tracks to be part of the same album by listing all folders and identify
     * them as a group, that is based on the occurance within the same folder
     * and acknowledge them as being part of the same album.
     * 
     * In both cases the plain and most simple album artist database fetch wont
     * work, but must be processed on the level of
     * {@link AlbumArtistDeductionStrategy}.
     * 
     *
     */
    public static class ArtistNameGrouping extends AbstractGrouping {

        public ArtistNameGrouping(TaggedMapper<TaggedAlbum> taggedAlbumMapper, 
                TaggedAlbum sourceTaggedAlbum, Collection<Tagged> sourceTagged) {
            super(taggedAlbumMapper, sourceTaggedAlbum, sourceTagged);
        }

        /**
         * {@inheritDoc}
         * 
         * @throws InterruptedException 
         */
        @Override
        public Collection<StorageNode> findStorageNodesForGroupedTracks(
                Multimap<StorageNode, StorageNode> snByFolder) throws InterruptedException {
            
            ImmutableMap.Builder<StorageNode, Tuple2<ImmutableSet<String>, Collection<StorageNode>>> artistsByFolderBuilder = ImmutableMap.builder();
            // -------------------------------------------------------------------------------
            // For each folder, the album artists and track artists are used as the base
            // for the album artist deduction strategy.
            // -------------------------------------------------------------------------------
            Set<Entry<StorageNode, Collection<StorageNode>>> entrySet = snByFolder.asMap().entrySet();
            for( Entry<StorageNode, Collection<StorageNode>> entry : entrySet ){
                Collection<StorageNode> allSnsInFolder = entry.getValue();
                Collection<Tagged> allTaggedInFolder = this.allTaggedInFolder(allSnsInFolder);
                
                Collection<Tagged> taggedAlbumArtists = this.taggedWith(allTaggedInFolder, CommonTags.ALBUM_ARTIST);
                // In the source folder the stored album artists of source nodes are swapped for
                // those from sourceTagged before comparison.
                Collection<Tagged> albumArtists = this.overwriteStoredTaggedWithSourceTagged(entry, taggedAlbumArtists);
                
                Collection<Tagged> compilationTags = this.taggedWith(allTaggedInFolder, CommonTags.COMPILATION);
                boolean compilationTagPresentNotEmpty = !compilationTags.isEmpty() && compilationTags.stream().map(Tagged::getName).anyMatch(MusicTagUtils::isCompilation);
                
                // The compilation branch is taken only when this folder carries a compilation
                // value and its album artists are absent or equal, as a set, to those of the
                // source album.
                if( compilationTagPresentNotEmpty && (albumArtists.isEmpty() || ImmutableSet.copyOf(albumArtists).equals(ImmutableSet.copyOf(sourceTaggedAlbum.getAlbumArtists()))) ){
                    // Compilation albums that contain a different artist name in each and
                    // album artist perhaps not present.
                    Collection<Tagged> trackArtistsInSnsForSameAlbum = this.taggedWith(allTaggedInFolder, CommonTags.ARTIST);
                    // The count passed is that of all candidates across every folder, not of the
                    // tracks in this folder. Source album artists are added on top of this
                    // folder's own, so a name present in both appears twice.
                    Iterable<String> deducedArtistName = AlbumArtistDeductionStrategy.withAlbumArtists(tagValues(albumArtists, sourceTaggedAlbum.getAlbumArtists()))
                                                                            .withTrackArtists(this.candidateTrackSns.size(), tagValues(trackArtistsInSnsForSameAlbum))
                                                                            .deduce();
                    // Each folder maps to its deduced artist names and its nodes. Keys come from
                    // asMap, so they are distinct and build cannot fail on duplicates.
                    artistsByFolderBuilder.put(entry.getKey(), API.Tuple(ImmutableSet.copyOf(deducedArtistName), allSnsInFolder));
                }else{
                    // Normal albums.
                    Collection<Tagged> trackArtistsInSnsForSameAlbum = this.taggedWith(allTaggedInFolder, CommonTags.ARTIST);
                    Iterable<String> deducedArtistName = AlbumArtistDeductionStrategy.withAlbumArtists(tagValues(albumArtists))
                                                                            .withTrackArtists(this.candidateTrackSns.size(), tagValues(trackArtistsInSnsForSameAlbum))
                                                                            .deduce();
                    artistsByFolderBuilder.put(entry.getKey(), API.Tuple(ImmutableSet.copyOf(deducedArtistName), allSnsInFolder));
                }
            }
            
            ImmutableMap<StorageNode, Tuple2<ImmutableSet<String>, Collection<StorageNode>>> artistsByFolder = artistsByFolderBuilder.build();
            // -------------------------------------------------------------------------------
            // Take the artist names of the folder holding the source album and collect all
            // folders whose artist names match them (or have none).
            // -------------------------------------------------------------------------------
            Set<Entry<StorageNode, Tuple2<ImmutableSet<String>, Collection<StorageNode>>>> artistsByFolderEntrySet = artistsByFolder.entrySet();
            // Each source node is indexed under its own parent, so the source album may span
            // several folders. Any folder holding at least one source node is taken as the
            // reference, and findAny picks one of them.
            Optional<Entry<StorageNode, Tuple2<ImmutableSet<String>, Collection<StorageNode>>>> match = artistsByFolderEntrySet
                            .stream()
                            .filter(e -> sourceTaggedAlbum.getStorageNodes().stream().anyMatch(e.getValue()._2()::contains))
                            .findAny();

            Optional<ImmutableSet<String>> calculatedArtistName = match.map(matched -> matched.getValue()._1());
            Optional<Collection<StorageNode>> snsWithSameCalculatedArtistName = calculatedArtistName.map(artistNames -> {
                                    // This is necessary to make comparison all in lowercase etc. and to prevent problems like
                                    // comparing 'Enya' with 'ENya'. 
                                    Collator collator = Collator.getInstance();
                                    // NO_DECOMPOSITION has the same int value as Collator.PRIMARY,
                                    // so this sets primary strength. 'Enya' and 'ENYA' compare
                                    // equal, and accented letters match their base letters, under
                                    // the default locale.
                                    collator.setStrength(Collator.NO_DECOMPOSITION);
                                    
                                    
                                    Collection<StorageNode> sns = artistsByFolderEntrySet
                                        .stream()
                                        .filter(e -> e.getValue()._1().isEmpty() || e.getValue()._1().stream().anyMatch(s -> artistNames.isEmpty() || artistNames.stream().anyMatch(artistName -> collator.compare(s, artistName) == 0)))
                                        .flatMap(e -> e.getValue()._2().stream())
                                        .collect(Collectors.toList());
                                    return sns;
                                });
            // Empty when no folder holds a source node.
            return snsWithSameCalculatedArtistName.isPresent() ? snsWithSameCalculatedArtistName.get() : Collections.emptySet();
        }
    }

    /**
     * An implementation which is anything but clever.
     * 
     * The goal of this class is to find compilations with artists for each
     * track. In ideal (rare) cases all tracks are inside the same folder.
     * However, removal of some tracks or misplacement of others happens from
     * time to time. This class checks if on those larger folder structures, the
     * other albums should be added or if the search for the current album
     * should only be restricted to the current folder:
     * 
     * if there is a folder structure like this:
     * 
     * <pre>
     * /folder1
     * -- Orbital CD1
     * ---- 1. Orbital - Forever.mp3
     * ---- 2. Orbital - MMMenergy.mp3
     * ---- [...]
     * -- Orbital CD2
     * ---- 1. Orbital - CS88 promo.mp3
     * ---- 2. Orbital - Style.mp3
     * ---- [...]
     * </pre>
     * 
     * If we press and search for an album 'Orbital - Forever' we should ask for
     * all tracks in /folder1. If however a structure comes like this:
     * 
     * <pre>
     * /folder1
     * -- 1. Orbital - 16-5.mp3
     * -- 1. Orbital - 16-10.mp3
     * -- 2. Orbital - Speed 9.mp3
     * -- 2. Orbital - AckeeAckee.mp3
     * -- [...]
     * /folder2
     * -- 1. U2- It's a beautiful day.mp3
     * ---- [...]
     * </pre>
     * 
     * The search should be done for each track in /folder1 individually.
     * 
     * The main purpose of this class is to deduce if a given album is part of a
     * compilation or is the only album in the folder.
     * 
     *
     */
    public static class CompilationGrouping extends AbstractGrouping {

        public CompilationGrouping(TaggedMapper<TaggedAlbum> taggedAlbumMapper, TaggedAlbum sourceTaggedAlbum, Collection<Tagged> sourceTagged) {
            super(taggedAlbumMapper, sourceTaggedAlbum, sourceTagged);
        }

        /**
         * @param snByFolder The candidate storage nodes indexed by their parent folder.
         * @return A collection of candidates for the given album.
         * @throws InterruptedException
         */
        @Override
        public Collection<StorageNode> findStorageNodesForGroupedTracks(Multimap<StorageNode, StorageNode> snByFolder)
                        throws InterruptedException {
            
            ImmutableMap.Builder<StorageNode, Collection<StorageNode>> matchingFoldersBuilder = ImmutableMap.builder();
            Set<Entry<StorageNode, Collection<StorageNode>>> entrySet = snByFolder.asMap().entrySet();
            for( Entry<StorageNode, Collection<StorageNode>> entry : entrySet ){
                Collection<StorageNode> allSnsInFolder = entry.getValue();
                Collection<Tagged> albumArtists = this.overwriteStoredTaggedWithArg(entry);
                // Folder album artists are listed first, followed by the source album artists.
                List<String> tagValues = tagValues(albumArtists, sourceTaggedAlbum.getAlbumArtists());

                boolean noAlbumArtistsInThisFolder = albumArtists.isEmpty();
                // Because tagValues also contains the source album artists, this set equals the
                // source names whenever this folder's names are a subset of them. Example: source
                // {Orbital}, folder {Orbital} matches; folder {Orbital, U2} does not. An empty
                // folder matches too.
                boolean albumArtistsAreSameAsOriginalTaggedAlbum = ImmutableSet.copyOf(tagValues)
                                .equals(sourceTaggedAlbum.getAlbumArtists().stream()
                                                .map(Tagged::getName).collect(Collectors.toSet()));

                // True when this folder is the parent of any source node, not only the first one.
                boolean inSameFolder = this.sourceTaggedAlbum.getStorageNodes()
                                                .stream().map(StorageNode::getParent)
                                                .collect(Collectors.toList())
                                                .contains(entry.getKey());

                if (inSameFolder) {

                    // In case album_artist was set to Orbital, dont add Spektor if it happens to be in the same folder
                    Set<String> originalAlbumArtistNames = sourceTaggedAlbum.getAlbumArtists().stream()
                                    .map(Tagged::getName)
                                    .collect(Collectors.toSet());
                    
                    Collection<StorageNode> snsWithSameAA;
                    if( originalAlbumArtistNames.isEmpty() ){
                        snsWithSameAA = allSnsInFolder;
                    }else{
                        // Album artists are read one node at a time so each track is judged on its
                        // own tags. InterruptedException raised inside the predicate is rethrown
                        // as itself rather than wrapped.
                        snsWithSameAA = Throwables.catchSneakyThrow(()->allSnsInFolder.stream().filter(CheckedPredicate.of((StorageNode sn) -> {
                                Set<String> candidateAlbumArtistNames = this.<Tagged>getTaggedInStorageNode(CommonTags.ALBUM_ARTIST, ImmutableList.of(sn))
                                                .stream()
                                                .map(Tagged::getName)
                                                .collect(Collectors.toSet());
                                // Unlike the collator match in ArtistNameGrouping, this is exact,
                                // case-sensitive set equality. A track without album artist is
                                // always kept.
                                return candidateAlbumArtistNames.isEmpty() || candidateAlbumArtistNames.equals(originalAlbumArtistNames);
                                }).unchecked())
                                , InterruptedException.class).collect(Collectors.toList());
                    }
                    // Only the filtered nodes of the source folder are kept, not the whole folder.
                    matchingFoldersBuilder.put(entry.getKey(), snsWithSameAA);
                } else if (noAlbumArtistsInThisFolder || albumArtistsAreSameAsOriginalTaggedAlbum) {
                    // Folders other than the source folder are taken whole or not at all.
                    matchingFoldersBuilder.put(entry.getKey(), allSnsInFolder);
                }
            }
            ImmutableMap<StorageNode,Collection<StorageNode>> matchingFolders = matchingFoldersBuilder.build();
            
            // Collected into a set, so a node listed twice among the candidates is returned once,
            // in no defined order.
            Set<StorageNode> allSns = matchingFolders.entrySet().stream().flatMap(e->e.getValue().stream()).collect(Collectors.toSet());
            return allSns;
        }
    }

    /**
     * Contains common methods for sub-classes.
     *
     */
    public static abstract class AbstractGrouping implements AlbumTrackGrouping {

        /**
         * Logs under the interface name, so subclasses share one logger category.
         */
        private static final Logger LOG = Logger.getLogger(AlbumTrackGrouping.class);

        protected final TaggedMapper<TaggedAlbum> mapper;
        protected final TaggedAlbum sourceTaggedAlbum;
        private final Collection<Tagged> sourceTagged;
        /**
         * Filled by offer and by tracksForAlbum. Nothing is ever cleared, so offered candidates
         * accumulate over the object's lifetime.
         */
        protected Collection<StorageNode> candidateTrackSns = new ArrayList<>();
        

        public AbstractGrouping(TaggedMapper<TaggedAlbum> mapper, TaggedAlbum sourceTaggedAlbum, Collection<Tagged> sourceTagged) {
            this.mapper = mapper;
            this.sourceTaggedAlbum = sourceTaggedAlbum;
            this.sourceTagged = sourceTagged;
        }

        @Override
        public AlbumTrackGrouping offer(Collection<StorageNode> candidates) {
            // Appends without removing duplicates; returns this so offers can be chained.
            candidateTrackSns.addAll(candidates);
            return this;
        }

        protected <U extends Tagged> Collection<U> getTaggedInStorageNode(Tag tag, Collection<StorageNode> storageNodesForTagged) throws InterruptedException {
            return this.mapper.getTaggedInStorageNode(tag, storageNodesForTagged);
        }
        
        /**
         * @param allSnsInFolder Contains all SNs inside the given folder, even
         * if that folder contains an SN that is mapped to the source tagged album
         * object.
         * @return All tagged within a folder. If an SN within that folder
         * contains tags of the sourceTagged album, the original tag object is
         * used for those, rather than retrieving that tag object from the
         * storage.
         *
         */
        protected Collection<Tagged> allTaggedInFolder(Collection<StorageNode> allSnsInFolder) throws InterruptedException {
            // Source nodes are excluded here so their tags come from sourceTagged rather than from
            // storage.
            List<StorageNode> allSnsExceptSourceTagged = allSnsInFolder.stream().filter(sn -> !sourceTaggedAlbum.getStorageNodes().stream().anyMatch(sn::equals)).collect(Collectors.toList());
            Collection<? extends Tagged> allTaggedExceptFromSource = this.mapper.getTaggedInStorageNode(allSnsExceptSourceTagged);
            // sourceTagged holds tags of all source nodes. A folder containing any one of them
            // gets the full set, including tags of source nodes that sit in other folders.
            boolean anySnsInsideSameFolderAsSourceSn = allSnsInFolder.stream().anyMatch(sn -> sourceTaggedAlbum.getStorageNodes().contains(sn));
            
            return ImmutableList.
                            <Tagged> builder()
                            .addAll(anySnsInsideSameFolderAsSourceSn ? this.sourceTagged : ImmutableList.of())
                            .addAll(allTaggedExceptFromSource)
                            .build();
        }
        
        /**
         * Flattens all given collections in order into tag names, keeping duplicates.
         */
        protected List<String> tagValues(Collection<? extends Tagged>... collections) {
            return Stream.of(collections)
                            .flatMap(Collection::stream)
                            .map(TaggedFunctions.NAME)
                            .collect(Collectors.toList());
        }

        @Override
        public Collection<StorageNode> tracksForAlbum() throws InterruptedException {
            // Replace candidates that are also SNs of the source album by the source album's SNs
            this.candidateTrackSns.removeIf(sn -> sourceTaggedAlbum.getStorageNodes().stream().anyMatch(sn2 -> sn.equals(sn2)));
            this.candidateTrackSns.addAll(sourceTaggedAlbum.getStorageNodes());
            
            if (LOG.isDebugEnabled()) {
                LOG.debug("storageNodesForAlbumsWithSameName: " + this.candidateTrackSns);
            }
            
            // Did we detect just a single one? This is rare, but sometimes the tags are no good at all and the name of the album wouldnt match.
            if (this.candidateTrackSns.size() < 2) {
                LOG.warn("Found less than two SNs for album " + this.sourceTaggedAlbum + ": " + this.candidateTrackSns + " this might not be a problem for odd tracks.");
            }

            // Now, to id which of the SNs we found belongs to which other folder, index them by the parent folder
            Multimap<StorageNode, StorageNode> snByFolder = Multimaps.index(this.candidateTrackSns, sn -> sn.getParent());
            Collection<StorageNode> tracksForAlbum = this.findStorageNodesForGroupedTracks(snByFolder);
            return tracksForAlbum;
        }

        protected abstract Collection<StorageNode> findStorageNodesForGroupedTracks(Multimap<StorageNode, StorageNode> snByFolder) throws InterruptedException;

        /**
         * This method pulls out all album artists and performs an overwrite on
         * it, using the album artists contained in {@link #sourceTagged}. This
         * might sound bizarre, but often it helps to pull out an album artist
         * for all the other tracks from all the other music.
         *
         * @throws InterruptedException 
         */
        protected Collection<Tagged> overwriteStoredTaggedWithArg(Entry<StorageNode, Collection<StorageNode>> e) throws InterruptedException {
            // The mapper result is copied into an ArrayList because
            // overwriteStoredTaggedWithSourceTagged removes and adds elements on it.
            Collection<Tagged> albumArtists = new ArrayList<>(this.<Tagged>getTaggedInStorageNode(CommonTags.ALBUM_ARTIST, e.getValue()));

            return overwriteStoredTaggedWithSourceTagged(e, albumArtists);
        }

        protected Collection<Tagged> overwriteStoredTaggedWithSourceTagged(Entry<StorageNode, Collection<StorageNode>> e, Collection<Tagged> allAlbumArtists) throws InterruptedException {
            // Requires the source album to have at least one storage node, since iterator().next()
            // throws otherwise. Only the parent of the first source node is compared, so when the
            // source album spans several folders, only that one folder gets its album artists
            // replaced.
            if (e.getKey().equals(this.sourceTaggedAlbum.getStorageNodes().iterator().next().getParent())) {
                // Album artist tags read from storage for the source album's own nodes are dropped
                // and replaced by those in sourceTagged. The passed collection is changed in
                // place, so it must be mutable.
                allAlbumArtists.removeIf(t -> t.getStorageNodes().stream().anyMatch(sn2 -> sourceTaggedAlbum.getStorageNodes().contains(sn2)));
                allAlbumArtists.addAll(taggedWith(this.sourceTagged, CommonTags.ALBUM_ARTIST));
            }
            return allAlbumArtists;
        }

        protected static List<Tagged> taggedWith(Collection<Tagged> allTaggedInFolder, Tag tag) {
            return allTaggedInFolder.stream().filter(TaggedPredicates.tagIs(tag)).collect(Collectors.toList());
        }

        @Override
        public Collection<Tagged> getSourceTagged() {
            // The same collection that was passed to the constructor is returned.
            return sourceTagged;
        }

    }

    /**
     * Builds an instance of {@link AlbumTrackGrouping} by looking at the
     * storage nodes inside the given tagged album for the presence of the
     * {@link CommonTags#COMPILATION} tag marking a compilation. If present, a
     * {@link CompilationGrouping} is returned, otherwise an
     * {@link ArtistNameGrouping}.
     *
     */
    public static AlbumTrackGrouping groupingFor(TaggedMapper<TaggedAlbum> taggedAlbumMapper, TaggedAlbum sourceTaggedAlbum) throws InterruptedException{
        
        // Tags of all source nodes are read once here and reused as sourceTagged by either
        // grouping.
        Collection<Tagged> taggedInsideSource = taggedAlbumMapper.getTaggedInStorageNode(sourceTaggedAlbum.getStorageNodes());
        Collection<Tagged> compilationTags = AbstractGrouping.taggedWith(taggedInsideSource, CommonTags.COMPILATION);
        
        // A COMPILATION tag alone is not enough; at least one of its values must be accepted by
        // MusicTagUtils.isCompilation.
        return (!compilationTags.isEmpty() && compilationTags.stream().map(Tagged::getName).anyMatch(MusicTagUtils::isCompilation)) 
         ? new CompilationGrouping(taggedAlbumMapper, sourceTaggedAlbum, taggedInsideSource) 
         : new ArtistNameGrouping(taggedAlbumMapper, sourceTaggedAlbum, taggedInsideSource);
    }
}
